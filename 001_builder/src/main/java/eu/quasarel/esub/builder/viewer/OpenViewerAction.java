/*
 * Carries the request body for opening the viewer: the folder where it is installed and the
 * submission to open. JAXB binds it by field, so both fields map to elements of the same names.
 */
package eu.quasarel.esub.builder.viewer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OpenViewerAction
{
    private String viewerPath;
    private String submissionPath;

    public String getViewerPath()
    {
        return viewerPath;
    }

    public void setViewerPath(String viewerPath)
    {
        this.viewerPath = viewerPath;
    }

    public String getSubmissionPath()
    {
        return submissionPath;
    }

    public void setSubmissionPath(String submissionPath)
    {
        this.submissionPath = submissionPath;
    }
}
