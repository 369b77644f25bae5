/*
 * Loads table-of-contents templates from XML files into two in-memory maps, and saves and deletes
 * custom templates on disk. Standard templates come from a configured directory and custom ones
 * from its "custom" subdirectory. The constructor first reads two XSLT stylesheets and two XSD
 * schemas from the classpath, and every later load or save reuses them. Loading validates a file
 * against both schemas and transforms it with ghsts2toc into a TOC entity. Saving marshals a TOC
 * to XML, transforms it with toc2ghsts, then validates the result with the same schemas.
 */
package eu.quasarel.esub.builder.domain.toc;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_IMPORT_TOC_TEMPLATES;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.util.Configurable;
import eu.quasarel.esub.builder.util.ConstantsHelper;
import eu.quasarel.esub.builder.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.context.ApplicationScoped;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

@ApplicationScoped
public class TocTemplateController extends Configurable {

	private static final Logger logger = Logger.getLogger(TocTemplateController.class);

	public static String CUSTOM_TEMPLATES = "custom";
	public static String XSD_GHSTS_TOC = "toc/toc_02-00-00.xsd";
	public static String XSD_GHSTS_COMMON_COMPONENTS = "toc/CommonComponents_02-00-00.xsd";
	public static String XSLT_GHSTS2TOC = "toc/ghsts2toc.xslt";
	public static String XSLT_TOC2GHSTS = "toc/toc2ghsts.xslt";
	public static String TOC_TEMPLATE_EXT = ".xml";

	private static final boolean HASHCODE_CHECK = false;

	/**
	 * Both maps are keyed by templateHashCode, while addTemplate keeps at most one entry per
	 * template id; as HashMaps they return values in hash order, not load order.
	 */
	private Map<Integer, TOC> stdTemplates = new HashMap<Integer, TOC>();
	private Map<Integer, TOC> customTemplates = new HashMap<Integer, TOC>();

	private static byte[] xslGhsts2Toc;
	private static byte[] xslToc2Ghsts;
	private static byte[] xsdTocSource, xsdCommonComponentsSource;

	/**
	 * Any failure to read one of the four resources aborts construction with a BE_1100
	 * BuilderException naming that resource. The bytes are kept so that a fresh stream can be
	 * built for every validation and transformation.
	 */
	public TocTemplateController() {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(XSLT_GHSTS2TOC)) {
			xslGhsts2Toc = IOUtils.toByteArray(in);
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot load toc template XSLT: " + XSLT_GHSTS2TOC);
		}
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(XSLT_TOC2GHSTS)) {
			xslToc2Ghsts = IOUtils.toByteArray(in);
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot load toc template XSLT: " + XSLT_TOC2GHSTS);
		}
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(XSD_GHSTS_TOC)) {
			xsdTocSource = IOUtils.toByteArray(in);
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot load toc template XSD: " + XSD_GHSTS_TOC);
		}
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(XSD_GHSTS_COMMON_COMPONENTS)) {
			xsdCommonComponentsSource = IOUtils.toByteArray(in);
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot load toc template XSD: " + XSD_GHSTS_COMMON_COMPONENTS);
		}
	}

	private Path getParentPath() {
		return ConstantsHelper.getDirectory(cfgProperties, BuilderError.BE_1100_TOC_TEMPLATES, CFG_IMPORT_TOC_TEMPLATES);
	}

	/**
	 * Maps an id to <parent>/custom/<id>.xml: "abc" gives custom/abc.xml, while "../abc"
	 * normalizes to <parent>/abc.xml, lies outside custom and raises IllegalArgumentException.
	 * Both paths are normalized before the startsWith check, so ".." segments are resolved before
	 * the comparison.
	 */
	private Path getCustomPath(String templateId) {
		Path customDir = getParentPath().resolve(CUSTOM_TEMPLATES).normalize();
		Path templatePath = customDir.resolve(templateId + TOC_TEMPLATE_EXT).normalize();
		if (!templatePath.startsWith(customDir) || templatePath.equals(customDir)) {
			throw new IllegalArgumentException("ToC template id does not denote a file in the custom template directory: " + templateId);
		}
		return templatePath;
	}

	/**
	 * Loads the .xml files directly in the parent directory as standard templates, then those in
	 * the optional custom subdirectory. A file that fails is logged and skipped, but failing to
	 * list a directory throws BE_1100. The maps are not cleared first, so a second call replaces
	 * templates by id and keeps those whose files are gone.
	 */
	public void importTemplates() {
		Path parentPath = getParentPath();
		List<Path> stdTocFiles;
		try (Stream<Path> files = Files.list(parentPath)) {
			stdTocFiles = files.filter(file -> file.toString().endsWith(TOC_TEMPLATE_EXT)).collect(Collectors.toList());
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot list standard ToC template files in path: " + parentPath);
		}

		for (Path tocFilePath : stdTocFiles) {
			try {
				addStandardTemplate(tocFilePath);
			} catch (Exception ex) {
				logger.warn("Cannot load standard ToC template <" + tocFilePath + ">: " + ex.getMessage(), ex);
			}
		}

		Path customPath = parentPath.resolve(CUSTOM_TEMPLATES);
		List<Path> customTocFiles = new ArrayList<>();

		// A missing custom directory is not an error; customTocFiles stays empty.
		if (Files.exists(customPath) && Files.isDirectory(customPath)) {
			try (Stream<Path> files = Files.list(customPath)) {
				customTocFiles = files.filter(file -> file.toString().endsWith(TOC_TEMPLATE_EXT)).collect(Collectors.toList());
			} catch (Exception ex) {
				throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot list custom ToC template files in path: " + parentPath);
			}
		}

		for (Path tocFilePath : customTocFiles) {
			try {
				addCustomTemplate(tocFilePath);
			} catch (Exception ex) {
				logger.warn("Cannot load custom ToC template <" + tocFilePath + ">: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Throws a BE_1100 BuilderException if the file fails validation or transformation, and the
	 * map is then left unchanged.
	 */
	public TOC addCustomTemplate(Path tocFilePath) {
		return addTemplate(tocFilePath, this.customTemplates);
	}

	private TOC addStandardTemplate(Path tocFilePath) {
		return addTemplate(tocFilePath, this.stdTemplates);
	}

	/**
	 * The file is loaded before any map change, so a failing file never evicts the earlier
	 * version. removeIf drops the entry with the same id even if its hash changed; put then
	 * replaces any entry under the same hash, whatever its id.
	 */
	private TOC addTemplate(Path tocFilePath, Map<Integer, TOC> templateCollection) {
		TOC loadedTocTemplate = loadTemplate(tocFilePath);
		templateCollection.values().removeIf(toc -> toc.getTemplateId().equals(loadedTocTemplate.getTemplateId()));
		templateCollection.put(loadedTocTemplate.templateHashCode(), loadedTocTemplate);
		return loadedTocTemplate;
	}

	/**
	 * Only custom templates can be deleted: an unknown id, including a standard one, gives
	 * BE_2000. The file is deleted before the map entry, so if deletion fails, or getCustomPath
	 * rejects the id, BE_1110 is thrown and the template stays loaded.
	 */
	public TOC deleteTemplate(String templateId) {
		Optional<TOC> tocTemplate = customTemplates.values().stream().filter(toc -> toc.getTemplateId().equals(templateId)).findFirst();
		if (!tocTemplate.isPresent()) {
			throw new BuilderException(BuilderError.BE_2000_ENTITY_NOT_FOUND_BY_ID, TOC.class.toString(), templateId);
		}

		try {
			Files.delete(getCustomPath(templateId));
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1110_TOC_TEMPLATES_DELETE, templateId, ex.getMessage());
		}

		customTemplates.values().removeIf(toc -> toc.getTemplateId().equals(templateId));

		return tocTemplate.get();
	}

	/**
	 * New ByteArrayInputStreams are built on each call because a stream can be read only once.
	 */
	private TOC loadTemplate(Path tocFilePath) {
		try {
			XMLHelper.validateSchema(tocFilePath, new Source[] { new StreamSource(new ByteArrayInputStream(xsdCommonComponentsSource)), new StreamSource(new ByteArrayInputStream(xsdTocSource)) });
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "ToC template is not schema compliant: " + tocFilePath);
		}

		try {
			return XMLHelper.transformToEntity(TOC.class, new StreamSource(new ByteArrayInputStream(xslGhsts2Toc)), new StreamSource(tocFilePath.toString()));
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1100_TOC_TEMPLATES, ex, "Cannot load toc template: " + tocFilePath);
		}
	}

	/**
	 * Writes the template for info's id into the custom directory; with overwrite false, an
	 * existing file fails before anything is written. Every failure becomes BE_1105. The in-memory
	 * maps are not touched here, so the returned path must still go through addCustomTemplate
	 * before the template can be looked up.
	 */
	public Path saveTemplate(TOC info, TOC toc, boolean overwrite) {
		Path templatePath;
		try {
			templatePath = getCustomPath(info.getTemplateId());
		} catch (IllegalArgumentException ex) {
			throw new BuilderException(BuilderError.BE_1105_TOC_TEMPLATES_SAVE, info.getTemplateId(), ex.getMessage());
		}
		if (!overwrite && Files.exists(templatePath)) {
			throw new BuilderException(BuilderError.BE_1105_TOC_TEMPLATES_SAVE, templatePath.toString(), "File already exists");
		}

		TOC newTemplate = toc.copyAsTemplate();
		newTemplate.setInfo(info);

		try {
			Files.createDirectories(templatePath.getParent());
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1105_TOC_TEMPLATES_SAVE, templatePath.toString(), "Cannot create custom ToC template directory: " + ex.getMessage());
		}

		try {
			XMLHelper.marshal(templatePath, newTemplate);
		} catch (Exception ex) {
			throw new BuilderException(BuilderError.BE_1105_TOC_TEMPLATES_SAVE, templatePath.toString(), "Cannot serialize ToC template to XML: " + ex.getMessage());
		}

		try {
			// transformXSL returns the whole result in memory before the FileOutputStream is
			// opened; opening it earlier would truncate the file the transformation still reads.
			ByteArrayOutputStream xmlResult = XMLHelper.transformXSL(new StreamSource(new ByteArrayInputStream(xslToc2Ghsts)), new StreamSource(templatePath.toFile()));
			try (OutputStream outputStream = new FileOutputStream(templatePath.toFile())) {
				xmlResult.writeTo(outputStream);
			}
		} catch (Exception ex) {
			// Removes the partly written file so no non-compliant template remains; a failed
			// delete is ignored, and the transformation error is the one reported.
			try {
				Files.delete(templatePath);
			} catch (IOException e) {
			}
			throw new BuilderException(BuilderError.BE_1105_TOC_TEMPLATES_SAVE, templatePath.toString(), "Cannot apply XSLT transformation to ToC template entity: " + ex.getMessage());
		}

		try {
			XMLHelper.validateSchema(templatePath, new Source[] { new StreamSource(new ByteArrayInputStream(xsdCommonComponentsSource)), new StreamSource(new ByteArrayInputStream(xsdTocSource)) });
		} catch (Exception ex) {
			// As above, a result that fails schema validation is deleted before BE_1105 is thrown.
			try {
				Files.delete(templatePath);
			} catch (IOException e) {
			}
			throw new BuilderException(BuilderError.BE_1105_TOC_TEMPLATES_SAVE, ex, "ToC template is not schema compliant: " + templatePath);
		}

		return templatePath;
	}

	/**
	 * Standard templates are searched first, so if a custom template shares an id with a standard
	 * one, the standard one is returned.
	 */
	public Optional<TOC> getTemplate(String id) {
		return Stream.concat(this.stdTemplates.values().stream(), this.customTemplates.values().stream()).filter(toc -> toc.getTemplateId().equals(id)).findFirst();
	}

	/**
	 * Each getter collects into a new list, so changing the result does not change the maps.
	 */
	public List<TOC> getStandardTemplates() {
		return this.stdTemplates.values().stream().collect(Collectors.toList());
	}

	public List<TOC> getCustomTemplates() {
		return this.customTemplates.values().stream().collect(Collectors.toList());
	}

	/**
	 * Standard templates come first, then custom ones, each group in hash order.
	 */
	public List<TOC> getAllTemplates() {
		return Stream.concat(this.stdTemplates.values().stream(), this.customTemplates.values().stream()).collect(Collectors.toList());
	}
}
