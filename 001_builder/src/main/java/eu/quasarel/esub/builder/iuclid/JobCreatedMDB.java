/*
 * Consumes JMS queue messages, with up to five sessions, each carrying the UUID of a document
 * version, and mirrors that version into IUCLID as a literature reference with its main file
 * attached. For each id it loads the job through IuclidController and looks up an existing
 * reference by study number through IuclidClient. It then either updates that reference and its
 * attachment or creates a new one, and writes the resulting status and reference id back through
 * the controller. Failures inside a job are stored on the job as a BuilderException rather than
 * thrown, and onMessage logs any exception that still escapes.
 */
package eu.quasarel.esub.builder.iuclid;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_IUCLID_LITREF_DEMO_MODE;

import eu.quasarel.esub.builder.domain.document.MAIN_FILE;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.iuclid.entities.Attachment;
import eu.quasarel.esub.builder.iuclid.entities.DocumentSource;
import eu.quasarel.esub.builder.iuclid.entities.LiteratureReference;
import eu.quasarel.esub.builder.iuclid.entities.LiteratureSecuredRepresentation;

import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.inject.Inject;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.transaction.Transactional;

import org.apache.commons.configuration2.Configuration;
import org.jboss.logging.Logger;

/**
 * Receives document version IDs from the IUCLID job queue and runs the corresponding job.
 */
@MessageDriven(mappedName = "iuclid-job-created-queue",
        activationConfig = {
                @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:/jms/queue/iuclid-job-created-queue"),
                @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
                @ActivationConfigProperty(propertyName = "maxSession", propertyValue = "5")
        }
)
public class JobCreatedMDB implements MessageListener {
    private final static Logger LOGGER = Logger.getLogger(JobCreatedMDB.class);

    @Resource
    protected MessageDrivenContext context;
    @Inject
    private IuclidClient iuclidClient;
    @Inject
    private IuclidController iuclidCtrl;
    @Inject 
    private Configuration cfg;

    @Transactional
    @Override
    public void onMessage(final Message message) {
        // Only an ObjectMessage whose payload is a UUID starts a job. Any other message or payload
        // type is logged as a warning and dropped, and exceptions from reading the payload or
        // running the job are logged rather than rethrown.
        try {
            if (message instanceof ObjectMessage) {
                final ObjectMessage objectMessage = (ObjectMessage) message;
                final Object object = objectMessage.getObject();
                if (object instanceof UUID) {
                    runJob((UUID) object);
                } else {
                    LOGGER.warn("Received JobMessage with wrong object type: " + object.getClass().getName());
                }
            } else {
                LOGGER.warn("Received JobMessage of wrong type: " + message.getClass().getName());
            }
        } catch (final Exception e) {
            LOGGER.error("Error Receiving JobMessage", e);
        }
    }

    /**
     * - Search for existing literature reference in IUCLID6
     * - create/update literature reference
     * - create/update attachment of the main file
     * - save literatureReferenceId in job (link to iuclid6 entity)
     */
    private void runJob(final UUID documentVersionId) {
        // If the controller has no job for this id, the run ends with nothing updated and no error
        // recorded.
        final Job job = iuclidCtrl.getJob(documentVersionId);
        if (job == null) {
            return;
        }

        LiteratureSecuredRepresentation existingEntry = null;
        try {
            // The study number is the only search key. Zero hits lead to creation and one hit to
            // an update, while two or more are treated as ambiguous and stored as an error before
            // anything is written to IUCLID.
            final List<LiteratureSecuredRepresentation> references = iuclidClient.searchLiteratureReferences(job.getStudyNo());
            existingEntry = references.size() > 0 ? references.get(0) : null;
            if(references.size() > 1) {
                setJobError(documentVersionId, 
                        new BuilderException(BuilderError.BE_8100_IUCLID_JOB_EXECUTION, documentVersionId.toString(), "Multiple literature references with same study no found: " + job.getStudyNo()));
                return;
            }
        }  catch(final Exception ex) {
            // Any exception from the search is wrapped together with the document version id and
            // its message, then stored on the job.
            setJobError(documentVersionId, new BuilderException(BuilderError.BE_8100_IUCLID_JOB_EXECUTION, ex, documentVersionId.toString(), ex.getMessage()));
            return;
        }

        // Each successful branch below replaces NEW with CREATED, UPDATED or NOCHANGE, and every
        // failing path returns before the final updateJob.
        JobStatus updatedStatus = JobStatus.NEW;
        UUID literatureReferenceId = null;
        // A missing setting counts as false. When true, the reference built from the document
        // version carries LiteratureReference.MARKER in ReportNo.
        final boolean demoMode = cfg.getBoolean(CFG_IUCLID_LITREF_DEMO_MODE, false);
        if (existingEntry != null) {
            literatureReferenceId = existingEntry.getId();   
            try {
                final LiteratureReference existingLitRef = iuclidClient.getLiteratureReference(literatureReferenceId);
                // A fresh reference is built from the current document version and its compared
                // fields are copied onto the one fetched from IUCLID. The boolean tells whether
                // any of them differed.
                final boolean updatedAttributes = existingLitRef.update(new LiteratureReference(job.getStudyNo(), job.getDocumentVersion(), demoMode)); 
                boolean updatedAttachments =false;

                if(job.getDocumentVersion().getMainFile() != null) {
                    // The single attachment is taken to be the main file, so two or more cannot be
                    // matched and stop the job with an error.
                    if(existingLitRef.getAttachedDocuments().size() > 1) {
                        setJobError(documentVersionId, 
                                new BuilderException(BuilderError.BE_8100_IUCLID_JOB_EXECUTION, documentVersionId.toString(), "Multiple attachments exists. Cannot distinguish which attachment represents the main file."));
                        return;
                    }

                    // If nothing is attached yet, the main file is uploaded and its key is added
                    // to the list that is written back below.
                    if(existingLitRef.getAttachedDocuments().size() == 0) {
                        final Attachment att = iuclidClient.createAttachment(literatureReferenceId, job.getDocumentVersion().getMainFile());
                        existingLitRef.getAttachedDocuments().add(att.getKey());
                        updatedAttachments = true;
                    } else {                            
                        String attId = existingLitRef.getAttachedDocuments().get(0);
                        attId = attId.replaceAll("\\/.*", "");  // keep only the attachment ID before the first slash
                        // UUID.fromString throws if the trimmed prefix is not a UUID, and that
                        // exception ends in the catch below as a job error.
                        final String attMd5 = iuclidClient.getAttachmentMd5(UUID.fromString(attId));
                        final MAIN_FILE mainFile = job.getDocumentVersion().getMainFile();

                        // Note: A lit ref from Iuclid should have only one attached file, namely the main file of the doc version
                        if(!mainFile.getMd5().equalsIgnoreCase(attMd5)) {
                            // main file changed in doc version -> Replace attached file too
                            final Attachment replacedAtt = iuclidClient.createAttachment(literatureReferenceId, job.getDocumentVersion().getMainFile());
                            // Removing the old key before appending the new one keeps the list at
                            // exactly one entry. The previously uploaded attachment itself is not
                            // deleted here.
                            existingLitRef.getAttachedDocuments().remove(0);
                            existingLitRef.getAttachedDocuments().add(replacedAtt.getKey());
                            updatedAttachments = true;
                        }
                    }
                }

                // The reference is written back only when attributes or attachment changed, so
                // rerunning with unchanged data sends no update and reports NOCHANGE.
                if (updatedAttributes || updatedAttachments) {
                    iuclidClient.updateLiteratureReference(literatureReferenceId, existingLitRef);
                    updatedStatus = JobStatus.UPDATED;
                } else {
                    updatedStatus = JobStatus.NOCHANGE;
                }
            } catch(final Exception ex) {
                setJobError(documentVersionId, new BuilderException(BuilderError.BE_8100_IUCLID_JOB_EXECUTION, ex, documentVersionId.toString(), ex.getMessage()));
                return;
            }
        } else {
            try {
                // A new reference is created, fetched back in full form, given the main file as an
                // attachment when one exists, and then saved. Its id is recorded only after that
                // final update succeeds.
                final DocumentSource createdSource = iuclidClient.createLiteratureReference(job.getStudyNo(), job.getDocumentVersion(), demoMode);
                final LiteratureReference newLiteratureReference = iuclidClient.getLiteratureReference(createdSource.getId());
                if(job.getDocumentVersion().getMainFile() != null) {
                    final Attachment att = iuclidClient.createAttachment(createdSource.getId(), job.getDocumentVersion().getMainFile());
                    newLiteratureReference.getAttachedDocuments().add(att.getKey());
                }
                iuclidClient.updateLiteratureReference(createdSource.getId(), newLiteratureReference);
                literatureReferenceId = createdSource.getId();
                updatedStatus = JobStatus.CREATED;
            } catch(final Exception ex) {
                setJobError(documentVersionId, new BuilderException(BuilderError.BE_8100_IUCLID_JOB_EXECUTION, ex, documentVersionId.toString(), ex.getMessage()));
                return;
            }
        }
        // Reached only on success. It stores the status and IUCLID reference id under the id read
        // from the job, which in the normal case equals the message id.
        iuclidCtrl.updateJob(job.getDocumentVersionId(), updatedStatus, literatureReferenceId);
    }

    // Every failure path goes through the controller's updateJob overload that takes an exception
    // instead of a status and reference id.
    private void setJobError(final UUID documentVersionId, final BuilderException exception) {
        iuclidCtrl.updateJob(documentVersionId, exception);
    }
}
