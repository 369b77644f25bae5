/*
 * Accepts WebSocket connections on /ws, records each opened session in an injected session manager
 * and removes it again on close. Incoming messages and errors have no effect. The class also
 * serves as its own endpoint configurator.
 */
package eu.quasarel.esub.builder.rs;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

@ServerEndpoint(value = "/ws", configurator = WebSocketEndpoint.class)
@Singleton
public class WebSocketEndpoint extends ServerEndpointConfig.Configurator
{

    @Inject
    private WSSessionManager sessionMgr;

    @OnOpen
    public void onOpen(Session session) {
        sessionMgr.addSession(session);
    }

    @OnClose
    public void onClose(Session session) {
        sessionMgr.removeSession(session);
    }

    @OnMessage
    public void onMessage(Session session, String message) {
        
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
    }

    /**
     * Gives other code the sessions the manager currently tracks, that is, those opened and not
     * yet closed.
     */
    public Collection<Session> getSessions()
    {
        return sessionMgr.getSessions();
    }
}
