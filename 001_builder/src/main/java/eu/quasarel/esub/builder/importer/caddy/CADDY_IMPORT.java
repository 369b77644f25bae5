/*
 * JPA entity that stores the raw submission file of an imported dossier version as a large object.
 * It is linked one-to-one to that version through a unique, non-null join column, so a version has
 * at most one import row. The id is a generated UUID that cannot be updated after insert. Cascade
 * ALL carries persist, merge and remove operations over to the linked version.
 */
package eu.quasarel.esub.builder.importer.caddy;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.sql.Blob;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "CADDY_IMPORT")
public class CADDY_IMPORT implements IdEntity {

  @Id
  @GeneratedValue(generator = "UUID")
  @Column(updatable = false, nullable = false)
  private UUID id;

  @JoinColumn(name = "dosVId", unique = true, nullable = false)
  @OneToOne(cascade = CascadeType.ALL)
  private DOSSIER_VERSION version;

  @Lob
  @Column
  private Blob submission;

  @Override
  public UUID getId() {
    return id;
  }

  @Override
  public void setId(UUID id) {
    this.id = id;
  }

  public DOSSIER_VERSION getVersion() {
    return version;
  }

  public void setVersion(DOSSIER_VERSION version) {
    this.version = version;
  }

  public Blob getSubmission() {
    return submission;
  }

  public void setSubmission(Blob submission) {
    this.submission = submission;
  }
}
