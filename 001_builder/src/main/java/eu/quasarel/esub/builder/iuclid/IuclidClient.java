/*
 * Wraps the IUCLID 6 REST API with OkHttp and Jackson. It reads server info and health, searches,
 * reads, creates, updates and deletes literature documents, and uploads PDF attachments. Each
 * public call builds its request with buildRequest, sends it through executeRequest (which rejects
 * statuses of 400 and above), then maps the body with the shared ObjectMapper. The stored settings
 * hold the URL and authorization that every call reads, except testConnection, which takes its
 * own. Literature documents travel as a two-element JSON array of header and body.
 */
package eu.quasarel.esub.builder.iuclid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.MAIN_FILE;
import eu.quasarel.esub.builder.iuclid.dto.AboutInfo;
import eu.quasarel.esub.builder.iuclid.dto.HealthInfo;
import eu.quasarel.esub.builder.iuclid.dto.IuclidSettings;
import eu.quasarel.esub.builder.iuclid.entities.Attachment;
import eu.quasarel.esub.builder.iuclid.entities.DocumentBody;
import eu.quasarel.esub.builder.iuclid.entities.DocumentHeader;
import eu.quasarel.esub.builder.iuclid.entities.DocumentSource;
import eu.quasarel.esub.builder.iuclid.entities.IuclidCollection;
import eu.quasarel.esub.builder.iuclid.entities.LiteratureReference;
import eu.quasarel.esub.builder.iuclid.entities.LiteratureSecuredRepresentation;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@ApplicationScoped
public class IuclidClient {

	/**
	 * Read anew by every request, so a replacement via setSettings applies from the next call on.
	 */
	private IuclidSettings settings = IuclidSettings.getDefault();
	/**
	 * Both base paths end in a slash, so endpoint names are concatenated straight after them.
	 */
	private String baseExtUrl = "/iuclid6-ext/api/ext/v1/";
	private String baseSysUrl = "/iuclid6-ext/api/sys/";
	private OkHttpClient client = new OkHttpClient();
	/**
	 * Ignoring unknown properties lets each DTO map only the fields it declares.
	 */
	private ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/* INTERNAL METHODS */
	
	public IuclidSettings getSettings() {
		return settings;
	}

	public void setSettings(IuclidSettings settings) {
		this.settings = settings;
	}

	/**
	 * Each throw helper always throws, but the compiler cannot see that, so callers still write a
	 * return or rely on a later null check.
	 */
	private void throwRequestException(Exception ex) throws IuclidException {
		throw new IuclidException(ex, "Iuclid request could not be created: " + ex.getMessage());
	}
	
	private void throwResponseException(Exception ex) throws IuclidException {
		throw new IuclidException(ex, "Iuclid request failed: " + ex.getMessage());
	}

	private void throwValueException(Exception ex) throws IuclidException {
		throw new IuclidException(ex, "Iuclid response does not contain the expected content type: " + ex.getMessage());
	}

	private void throwValueException(String message) throws IuclidException {
		throw new IuclidException("Iuclid response does not contain the expected content: " + message);
	}

	private void throwBodyException(Exception ex) throws IuclidException {
		throw new IuclidException( "Iuclid request body cannot be created: " + ex.getMessage());
	}
	
	/**
	 * Closing before the throw releases the connection, because callers never receive this
	 * response; the message reads like "404 - Not Found".
	 */
	private void checkResponse(Response response) throws IuclidException {
		if (response.code() >= 400) {
			response.close();
			throw new IuclidException(response.code() + " - " + response.message());
		}
	}

	private Request buildRequest(Request.Builder builder) throws IuclidException {
		try {
			return builder.build();
		} catch (Exception ex) {
			throwRequestException(ex);
			return null;
		}
	}

	/**
	 * The catch also covers the IuclidException from checkResponse, so an HTTP error reaches
	 * callers wrapped again with the "request failed" prefix. A successful response is returned
	 * open, and the caller must read or close it.
	 */
	private Response executeRequest(Request request) throws IuclidException {
		try {
			Response response = client.newCall(request).execute();
			checkResponse(response);
			return response;
		} catch (Exception ex) {
			throwResponseException(ex);
			return null;
		}
	}
	
	/* EXTERNAL METHODS */
	
	public void testConnection(IuclidSettings testSettings) throws IuclidException {
		// Checks reachability and credentials with the supplied settings, not the stored ones, so
		// a candidate configuration can be tried before it is kept.
		Request request = buildRequest(new Request.Builder().url(
				testSettings.getUrl() + baseExtUrl + "raw/LEGAL_ENTITY/")
				.addHeader("Authorization", testSettings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_DOCUMENT)
				);
		executeRequest(request).close();
	}
	
	public AboutInfo getAbout() throws IuclidException {
		// get iuclid about
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl)
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON));
		// No Authorization header is sent here or in getHealth.
		Response response = executeRequest(request);
		// convert to response type
		try {
			// string() reads the whole body and closes the response.
			return objectMapper.readValue(response.body().string(), AboutInfo.class);
		} catch (Exception ex) {
			throwValueException(ex);
			return null;
		}
	}

	public HealthInfo getHealth() throws IuclidException {
		// get iuclid health
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseSysUrl + "health")
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON_PLAINTEXT_ALL));
		Response response = executeRequest(request);
		// convert to response type
		try {
			return objectMapper.readValue(response.body().string(), HealthInfo.class);
		} catch (Exception ex) {
			throwValueException(ex);
			return null;
		}
	}
	
	public List<LiteratureSecuredRepresentation> searchLiteratureReferences(String studyNo) throws IuclidException {
		return searchLiteratureReferences(new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("lit.owner_study_no", studyNo)
		});
	}
	
	public List<LiteratureSecuredRepresentation> searchLiteratureReferencesForDeletion() throws IuclidException {
		// Filters on the report number equal to LiteratureReference.MARKER together with the
		// parameter l set to -1; deleteAllLiteratureReferences deletes whatever this returns.
		return searchLiteratureReferences(new IuclidSearchAttribute[] {
				new IuclidSearchAttribute("l", "-1"),
				new IuclidSearchAttribute("lit.report_no", LiteratureReference.MARKER)
		});
	}
	
	public List<LiteratureSecuredRepresentation> searchLiteratureReferences(IuclidSearchAttribute[] attributes) throws IuclidException {
		// search Iuclid for literature references with the given attributes
		HttpUrl.Builder urlBuilder = HttpUrl.parse(settings.getUrl() + baseExtUrl + "query/iuclid6/byLiterature").newBuilder()
			    .addQueryParameter("formatter", "iuclid6.DocumentSecuredRepresentation");
		
		// A null array adds no filters beyond the formatter. addQueryParameter appends and
		// percent-encodes, so a repeated attribute name yields repeated parameters.
		if (attributes != null) {
			for(IuclidSearchAttribute attribute : attributes) {
				urlBuilder = urlBuilder.addQueryParameter(attribute.getAttribute(), attribute.getValue());
			}
		}
		// add parameters to url
		HttpUrl url = urlBuilder.build();
		// create request
		Request request = buildRequest(new Request.Builder().url(url)
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_DOCUMENT_SECURE_REP)
				);
		Response response = executeRequest(request);
		// convert to document secured representation
		IuclidCollection<LiteratureSecuredRepresentation> collection = null;
		try {
			String responseStr = response.body().string();
			collection = objectMapper.readValue(responseStr, new TypeReference<IuclidCollection<LiteratureSecuredRepresentation>>(){});
		} catch (Exception ex) {
			throwValueException(ex);
		}
		// return literature references
		return collection.getResults().stream().map(ice -> ice.getRepresentation()).collect(Collectors.toList());
	}
	
	public LiteratureReference getLiteratureReference(UUID id) throws IuclidException {
		// get the literature reference with the given id from Iuclid
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl + "raw/LITERATURE/" + id.toString())
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_DOCUMENT)
				);
		Response response = executeRequest(request);
		// check document envelope
		try {
			String responseStr = response.body().string();
			// The response must be a JSON array of header then body. The lazy first group stops at
			// the earliest "},{" that still lets the rest match. For example,
			// [{"k":1},{"g":{"x":2}}] yields group 2 = {"g":{"x":2}}.
			Pattern documentPattern = Pattern.compile("\\[(\\{.*?\\}),(\\{.*\\})\\]", Pattern.DOTALL);
			Matcher documentMatcher = documentPattern.matcher(responseStr);
			// matches() needs the whole string to fit. The else-branch exception is caught just
			// below and wrapped again by throwValueException(ex).
			if (documentMatcher.matches()) {
				// convert document body into literature reference
				DocumentBody<LiteratureReference> litRef = objectMapper.readValue(documentMatcher.group(2), new TypeReference<DocumentBody<LiteratureReference>>(){});
				return litRef.getGeneralInfo();				
			} else {
				throwValueException("Request body doesn't match document envelope pattern");				
			}
		} catch (Exception ex) {
			throwValueException(ex);
		}
		return null;
	}
	
	public DocumentSource createLiteratureReference(String studyNo, DOCUMENT_VERSION documentVersion, boolean demoMode) throws IuclidException {
		// create new literature reference entity
		LiteratureReference newLitRef = new LiteratureReference(studyNo, documentVersion, demoMode);
		// create document meta data
		DocumentHeader docHeader = new DocumentHeader();
		// No key is set, so the server assigns the id, which is read back from the returned
		// DocumentSource. The body uses the same envelope that getLiteratureReference parses.
		docHeader.setDefinition("LITERATURE");
		docHeader.setName(newLitRef.getName());
		// create document body
		DocumentBody<LiteratureReference> docBody = new DocumentBody<>();
		docBody.setGeneralInfo(newLitRef);
		// create document
		Object[] newDocument = new Object[] {docHeader, docBody};
		// serialize document
		RequestBody body = null;
		try {
			String bodyStr = objectMapper.writeValueAsString(newDocument);
			body = RequestBody.create(bodyStr, MediaType.parse(IuclidConstants.IUCLID_HEADER_DOCUMENT));
		} catch (Exception ex) {
			throwBodyException(ex);
		} 
		// send new document to Iuclid server
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl + "raw/LITERATURE")
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON_PLAINTEXT_ALL)
				.post(body)
				);
		Response response = executeRequest(request);
		// convert document source
		DocumentSource createdSource = null;
		try {
			String responseStr = response.body().string();
			createdSource = objectMapper.readValue(responseStr, DocumentSource.class);
		} catch (Exception ex) {
			throwValueException(ex);
		}
		// check document source UUID
		if (createdSource.getId() == null) {
			throwValueException("Created DocumentSource has no valid UUUID");
		}
		// return response object
		return createdSource;
	}
	
	public void updateLiteratureReference(UUID id, LiteratureReference updatedLitReference) throws IuclidException {
		// create document meta data
		DocumentHeader docHeader = new DocumentHeader();
		// The key is the id followed by "/0". The rest mirrors creation, but it is sent by PUT to
		// that id's path.
		docHeader.setKey(id + "/0");
		docHeader.setDefinition("LITERATURE");
		docHeader.setName(updatedLitReference.getName());
		// create document body
		DocumentBody<LiteratureReference> docBody = new DocumentBody<>();
		docBody.setGeneralInfo(updatedLitReference);
		// create document
		Object[] newDocument = new Object[] {docHeader, docBody};
		// serialize document
		RequestBody body = null;
		try {
			String bodyStr = objectMapper.writeValueAsString(newDocument);
			body = RequestBody.create(bodyStr, MediaType.parse(IuclidConstants.IUCLID_HEADER_DOCUMENT));
		} catch (Exception ex) {
			throwBodyException(ex);
		} 
		// update document at Iuclid server
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl + "raw/LITERATURE/" + id.toString())
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON_PLAINTEXT_ALL)
				.put(body)
				);
		executeRequest(request).close();
	}
	
	/**
	 * Sends a HEAD request, so only headers come back. It returns the Content-MD5 value, or null
	 * when the server sends none. Try-with-resources closes the response.
	 */
	public String getAttachmentMd5(UUID attId) throws IuclidException {
		// create MD5 checksum request
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl + "raw/attachment/" + attId)
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON)
				.head()
				);
		// return MD5 checksum
		try (Response response = executeRequest(request)) {
			return response.header("Content-MD5");
		}
	}
	
	public Attachment createAttachment(UUID literatureReferenceId, MAIN_FILE mainFile) throws IuclidException {
		// check main file
		if (mainFile == null) {
			throw new IllegalArgumentException("Main file is empty");
		}
		// check main file existance
		Path mainFilePath = Paths.get(mainFile.getSource());
		// A null or missing file raises IllegalArgumentException, not IuclidException.
		if (!Files.exists(mainFilePath)) {
			throw new IllegalArgumentException("Main file does not exist: " + mainFilePath.toString());
		}
		// create request body
		RequestBody body = null;
		try {
			// The body is always declared as PDF, whatever the file's type.
			body = RequestBodyUtil.create(MediaType.get("application/pdf"), new FileInputStream(mainFilePath.toFile()));
		} catch (Exception ex) {
			throwBodyException(ex);
		}
		// send main file as new attachment to Iuclid server
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl + "raw/attachment")
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON)
				.addHeader("Content-Disposition", "attachment;filename*=utf-8''" + URLEncoder.encode(mainFilePath.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A"))
				.addHeader("Content-Type", "application/pdf")
				.post(body)
				);
		// convert attachment
		Attachment createdAtt = null;
		try {
			// Executing inside this try means HTTP failures also arrive with the content-type
			// message prefix.
			Response response = executeRequest(request);
			String responseStr = response.body().string();
			createdAtt = objectMapper.readValue(responseStr, Attachment.class);
		} catch (Exception ex) {
			throwValueException(ex);
		}
		// check attachment UUID
		if (createdAtt.getUuid() == null) {
			throwValueException("Created Attachment has no valid UUUID");
		}
		// return response object
		return createdAtt;
	}
	
	public void deleteLiteratureReference(UUID id) throws IuclidException {
		// delete document from Iuclid server
		Request request = buildRequest(new Request.Builder().url(
				settings.getUrl() + baseExtUrl + "raw/LITERATURE/" + id.toString())
				.addHeader("Authorization", settings.getAuthorization())
				.addHeader("Accept", IuclidConstants.IUCLID_HEADER_JSON_PLAINTEXT_ALL)
				.delete()
				);
		executeRequest(request).close();
	}
	
	public void deleteLiteratureReferences(List<UUID> ids) throws IuclidException {
		// Deletes one id at a time; the first failure stops the loop and leaves the remaining ids
		// in place.
		for (UUID id : ids) {
			deleteLiteratureReference(id);
		}
	}
	
	public void deleteAllLiteratureReferences() throws IuclidException {
		deleteLiteratureReferences(searchLiteratureReferencesForDeletion().stream().map(lsr -> lsr.getId()).collect(Collectors.toList()));
	}
	
}
