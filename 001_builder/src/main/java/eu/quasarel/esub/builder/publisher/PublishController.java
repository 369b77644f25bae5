package eu.quasarel.esub.builder.publisher;

import eu.quasarel.esub.builder.domain.dossier.PublicationFormat;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.publisher.caddy.CaddyPublisher;
import eu.quasarel.esub.builder.publisher.ghsts.GhstsPublisher;

import java.util.Properties;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This controller returns the correct {@link Publisher}
 * implementation depending on {@link PublicationFormat}
 */
@Dependent
public class PublishController
{
  /**
   * Both publishers are injected and configured together, so each must be injectable even if only
   * one format is used.
   */
  @Inject
  private CaddyPublisher cdyPublisher;
  @Inject
  private GhstsPublisher ghstsPublisher;

  /**
   * Inject the global builder configuration to all publisher implementations
   *
   * @param configProperties The builder configuration {@link Properties}
   */
  public void init(Properties configProperties)
  {
    // init must run before getPublisher is used, because path methods read from the configuration
    // these calls install.
    cdyPublisher.init(configProperties);
    ghstsPublisher.init(configProperties);
  }

  /**
   * Return the correct {@link Publisher} implementation depending on {@link PublicationFormat}
   *
   * @param format The requested {@link PublicationFormat}
   * @return A {@link Publisher} implementation
   */
  public GenericPublisher getPublisher(PublicationFormat format)
  {
    switch (format) {
      case CADDY_XML:
        return cdyPublisher;
      case GHSTS:
        return ghstsPublisher;
      default:
        // Reached for any format without a case above; a null format fails earlier with a
        // NullPointerException in the switch.
        throw new BuilderException(BuilderError.BE_6000_PUBLISH, "The publication format <" + format + "> is unknown");
    }
  }
}
