package eu.quasarel.esub.builder.importer.caddy;

import eu.quasarel.esub.builder.domain.dossier.PUBLICATION;

import java.util.ArrayList;
import java.util.List;

/**
 * What a CADDY submission folder holds before it is imported: its path, the dossier's company id
 * and one publication per submission found.
 */
public class CaddyImportInfo {

	private String path;
	private String companyId;
	/**
	 * Starts empty, so a folder with no submissions gives an empty list rather than null.
	 */
	private List<PUBLICATION> submissions = new ArrayList<>();

	public CaddyImportInfo() {
	}

	/**
	 * companyId stays null until it is set.
	 */
	public CaddyImportInfo(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public List<PUBLICATION> getSubmissions() {
		return submissions;
	}

	public void setSubmissions(List<PUBLICATION> submissions) {
		this.submissions = submissions;
	}
}
