package eu.quasarel.esub.builder.listener;

import eu.quasarel.esub.builder.domain.dossier.DossierVersionResource;
import eu.quasarel.esub.builder.domain.picklist.PicklistController;
import eu.quasarel.esub.builder.domain.toc.TocTemplateController;
import eu.quasarel.esub.builder.persistence.controller.DBSchemaController;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

/**
 * Contains actions that need to be fired after the application has started.
 */
@ApplicationScoped
public class StartupListener {

    /**
     * Each controller is injected once into this application-scoped bean and used only from the
     * startup observer below.
     */
    @Inject
    private DBSchemaController dbSchemaCtrl;

    @Inject
    private TocTemplateController tocTemplateCtrl;

    @Inject
    private PicklistController picklistCtrl;

    @Inject
    private DossierVersionResource dosVerCtrl;

    /**
     * Called once the application scope has been initialized.
     *
     * @param unused This parameter is unused, it only binds the method to the initialization event.
     */
    public void checkAndLoadDefaultConfig(@Observes @Initialized(ApplicationScoped.class) Object unused) {
        // Import default data if needed.
        dbSchemaCtrl.importDefaultData();
        // Order matters here: default data is imported first, then templates and picklists, and
        // the dossier versions are validated only after all imports have run.
        tocTemplateCtrl.importTemplates();
        picklistCtrl.importPicklists();
        dosVerCtrl.validate();
    }

}
