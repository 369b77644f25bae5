package eu.quasarel.esub.builder.publisher;

/**
 * Option bag passed to publish; a new instance means overwrite off and documents included.
 */
public class PublishOptions
{
  /**
   * Defaults to false so a plain publish does not replace existing output.
   */
  private boolean overwrite = false;

  /**
   * Defaults to true; only publishAuthoritative turns it off.
   */
  private boolean withDocuments = true;

  /**
   * Get the overwrite value
   *
   * @return {@link #overwrite}
   */
  public boolean isOverwrite()
  {
    return overwrite;
  }

  /**
   * Set the overwrite value
   *
   * @param overwrite The value for {@link #overwrite}
   */
  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }

  /**
   * Get the withDocuments value
   *
   * @return {@link #withDocuments}
   */
  public boolean isWithDocuments()
  {
    return withDocuments;
  }

  /**
   * Set the withDocuments value
   * @param withDocuments The value for {@link #withDocuments}
   */
  public void setWithDocuments(boolean withDocuments)
  {
    this.withDocuments = withDocuments;
  }
}
