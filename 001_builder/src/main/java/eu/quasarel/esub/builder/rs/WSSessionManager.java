package eu.quasarel.esub.builder.rs;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.websocket.Session;

/**
 * Keeps the open web socket sessions, so that messages can be sent to every client.
 */
@ApplicationScoped
public class WSSessionManager
{
    /**
     * A concurrent set, because sessions open and close on other threads while messages are sent.
     * Adding a session already held changes nothing.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public void addSession(Session session)
    {
        sessions.add(session);
    }

    public void removeSession(Session session)
    {
        sessions.remove(session);
    }

    /**
     * A read-only live view: callers see later adds and removes but cannot change the set.
     */
    public Collection<Session> getSessions()
    {
        return Collections.unmodifiableSet(sessions);
    }
}
