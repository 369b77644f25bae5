/*
 * Serves the versions of one document family as a JAX-RS sub-resource; setFamily must bind the
 * family before any request method runs. Get, copy, update and delete first check that the version
 * id is in that family's version list, then work through the inherited entity methods. Create,
 * copy and delete also edit the family's version list, refresh its count and save the family
 * through docFamCtrl in the same transaction. Update and delete accept only a status of EDITABLE,
 * and delete also refuses versions referenced by DOCUMENT_TOC_ASSIGNMENT rows. The main-file and
 * attachment paths hand off to fresh sub-resources bound to both the family and the version.
 */
package eu.quasarel.esub.builder.domain.document;

import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.document.dto.DocumentVersionDto;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;

import java.util.UUID;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Dependent scope gives each injection point its own instance, so the family fields set below
 * belong to one parent resource and are not shared.
 */
@Dependent
public class DocumentVersionResource
    extends
    PlainIdEntityResource<DOCUMENT_VERSION>
{

    /**
     * Instance is used so each locator call gets a new sub-resource through get() rather than one
     * reused object whose family and version fields would be overwritten.
     */
    @Inject
    private Instance<MainFileResource> mainFileRes;

    @Inject
    private Instance<AttachmentResource> attachmentRes;

    /**
     * Set only through setFamily; the request methods use these without null checks, so they fail
     * if setFamily was never called.
     */
    private DocumentFamilyResource docFamCtrl;
    private UUID docFamilyId;

    /**
     * Returns this so a parent locator can build and configure the resource in one expression.
     */
    public DocumentVersionResource setFamily(final DocumentFamilyResource docFamCtrl,
	    final UUID docFamilyId)
    {
	this.docFamCtrl = docFamCtrl;
	this.docFamilyId = docFamilyId;
	return this;
    }

    @Override
    @GET
    @Path("{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public DOCUMENT_VERSION requestGetById(@PathParam("versionId") final UUID versionId)
    {
	// Checking membership before loading means a version that exists but belongs to another family
	// is reported as a missing child, not returned.
	if (!containsFamilyVersion(docFamilyId, versionId))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamilyId.toString(),
		    versionId.toString());
	}

	return getById(versionId);
    }

    @GET
    @Path("{versionId}/entry")
    @Produces(MediaType.APPLICATION_JSON)
    public DocumentVersionDto requestGetEntryById(final @PathParam("versionId") UUID versionId)
    {
	if (!containsFamilyVersion(docFamilyId, versionId))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamilyId.toString(),
		    versionId.toString());
	}

	return new DocumentVersionDto(getById(versionId));
    }

    @Override
    @POST
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOCUMENT_VERSION requestCreate(final DOCUMENT_VERSION docVersion)
    {
	// The family is loaded first so the new version can be linked to it before create, and so the
	// same family object gets the returned persisted instance.
	final DOCUMENT_FAMILY docFamily = docFamCtrl.getById(docFamilyId);
	docVersion.setFamily(docFamily);
	final DOCUMENT_VERSION newDocVersion = create(docVersion);

	// The persisted instance from create, not the request body, goes into the list;
	// refreshVersionCount recounts it and update stores both changes.
	docFamily.getVersions().add(newDocVersion);
	docFamily.refreshVersionCount();
	docFamCtrl.update(docFamily);

	return newDocVersion;
    }

    @POST
    @Path("{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOCUMENT_VERSION requestCreateCopy(final @PathParam("versionId") UUID versionId,
	    final DOCUMENT_VERSION docVersion)
    {
	final DOCUMENT_FAMILY docFamily = docFamCtrl.getById(docFamilyId);
	if (!containsFamilyVersion(docFamily, versionId))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamily.getId().toString(),
		    versionId.toString());
	}

	final DOCUMENT_VERSION sourceDocVersion = getById(versionId);
	// The new version is built from the stored source through createCopy, not from the request
	// body, and is then added to the family the same way as requestCreate.
	final DOCUMENT_VERSION copiedDocVersion = create(sourceDocVersion.createCopy());

	docFamily.getVersions().add(copiedDocVersion);
	docFamily.refreshVersionCount();
	docFamCtrl.update(docFamily);

	return copiedDocVersion;
    }

    @Override
    @PUT
    @Path("{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOCUMENT_VERSION requestUpdateById(final @PathParam("versionId") UUID versionId,
	    final DOCUMENT_VERSION updatedVersion)
    {
	final DOCUMENT_FAMILY docFamily = docFamCtrl.getById(docFamilyId);
	if (!containsFamilyVersion(docFamily, versionId))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamily.getId().toString(),
		    versionId.toString());
	}
	final DOCUMENT_VERSION currentVersion = getById(versionId);
	// Comparing from the constant side means a null status value fails the check and is rejected
	// like any non-editable status, instead of throwing.
	if (!VersionStatus.EDITABLE.equals(currentVersion.getStatus().getValue()))
	{
	    throw new BuilderException(BuilderError.BE_6700_DOCUMENT_VERSION_EDIT_STATUS, versionId.toString());
	}

	// The path id and the bound family overwrite whatever the body carries, so the update always
	// targets the checked row in this family.
	updatedVersion.setId(versionId);
	updatedVersion.setFamily(docFamily);
	return update(updatedVersion);
    }

    @Override
    @DELETE
    @Path("{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public void requestDeleteById(final @PathParam("versionId") UUID versionId)
    {
	final DOCUMENT_FAMILY docFamily = docFamCtrl.getById(docFamilyId);
	if (!containsFamilyVersion(docFamily, versionId))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamily.getId().toString(),
		    versionId.toString());
	}

	final DOCUMENT_VERSION docVersion = getById(versionId);
	if (!VersionStatus.EDITABLE.equals(docVersion.getStatus().getValue()))
	{
	    throw new BuilderException(BuilderError.BE_6710_DOCUMENT_VERSION_DELETE, versionId.toString());
	}
	// A version referenced by at least one TOC assignment cannot be removed, even when it is
	// editable.
	if (isUsedInDossiers(versionId))
	{
	    throw new BuilderException(BuilderError.BE_6720_DOCUMENT_VERSION_DELETE_USED, versionId.toString());
	}

	// The family's list is pruned, recounted and saved before the version row is deleted, all in
	// the one transaction.
	docFamily.getVersions().removeIf(docV -> versionId.equals(docV.getId()));
	docFamily.refreshVersionCount();
	docFamCtrl.update(docFamily);

	super.deleteById(versionId);
    }

    /**
     * Sub-resource locator with no HTTP method: it loads the version by id without a family check,
     * and MainFileResource's own methods repeat that check.
     */
    @Path("{versionId}/main")
    public MainFileResource getMainFileRes(@PathParam("versionId") final UUID versionId)
    {
	final DOCUMENT_FAMILY docFamily = docFamCtrl.getById(docFamilyId);
	return mainFileRes.get().setFamily(docFamCtrl, docFamily).setVersion(this, getById(versionId));
    }

    @Path("{versionId}/attachment")
    public AttachmentResource getAttachmentRes(@PathParam("versionId") final UUID versionId)
    {
	final DOCUMENT_FAMILY docFamily = docFamCtrl.getById(docFamilyId);
	return attachmentRes.get().setFamily(docFamCtrl, docFamily).setVersion(this, getById(versionId));
    }

    /**
     * Convenience overload that loads the family by id and delegates.
     */
    public boolean containsFamilyVersion(final UUID familyId, final UUID versionId)
    {
	return containsFamilyVersion(docFamCtrl.getById(familyId), versionId);
    }

    public boolean containsFamilyVersion(final DOCUMENT_FAMILY family, final UUID versionId)
    {
	// Reloads the family through docFamCtrl by id instead of reading the list on the object passed
	// in, then matches version ids with equals.
	final DOCUMENT_FAMILY parentFamily = docFamCtrl.getById(family.getId());
	return parentFamily.getVersions().stream().anyMatch(docV -> docV.getId().equals(versionId));
    }

    /**
     * Counts assignments whose documentVersion.id equals the given id through the inherited entity
     * manager; for example, two matching rows give 2, which is greater than 0, so the result is
     * true.
     */
    public boolean isUsedInDossiers(final UUID versionId)
    {
	final CriteriaBuilder cb = em.getCriteriaBuilder();
	final CriteriaQuery<Long> cq = cb.createQuery(Long.class);
	final Root<DOCUMENT_TOC_ASSIGNMENT> root = cq.from(DOCUMENT_TOC_ASSIGNMENT.class);

	cq.select(cb.count(root));
	cq.where(cb.equal(root.get("documentVersion").get("id"), versionId));
	return em.createQuery(cq).getSingleResult() > 0;
    }

}
