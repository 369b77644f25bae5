package eu.quasarel.esub.builder.publisher;

import eu.quasarel.esub.builder.domain.dossier.PUBLICATION;

import java.nio.file.Path;

/**
 * Immutable result of one publish call; values are stored exactly as passed, nulls included.
 */
public class PublishResult
{
  private final PUBLICATION publication;
  private final Path metamodelPath;
  /**
   * The directory holding the renditions, as distinct from the metamodel file path.
   */
  private final Path publicationPath;

  public PublishResult(PUBLICATION publication, Path metamodelPath, Path publicationPath)
  {
    this.publication = publication;
    this.metamodelPath = metamodelPath;
    this.publicationPath = publicationPath;
  }

  /**
   * Return the passed {@link PUBLICATION} object
   *
   * @return {@link #publication}
   */
  public PUBLICATION getPublication()
  {
    return publication;
  }


  /**
   * Return the {@link Path} to the Metamodel publication file
   *
   * @return {@link #metamodelPath}
   */
  public Path getMetamodelPath()
  {
    return metamodelPath;
  }

  /**
   * Return the {@link Path} to the root publication path (i.e. where the renditions are located)
   *
   * @return {@link #publicationPath}
   */
  public Path getPublicationPath()
  {
    return publicationPath;
  }
}
