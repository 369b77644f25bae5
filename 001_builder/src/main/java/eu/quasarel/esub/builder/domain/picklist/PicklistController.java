/*
 * Loads picklist definitions from semicolon-separated CSV files in a configured directory into an
 * in-memory map keyed by picklist name, then answers lookups against that map. importPicklists
 * must run before the lookups find anything; it builds Picklist and PicklistValue objects row by
 * row, while get, getAll, getByCode and getByDecode only read the map. The map is never cleared,
 * so a second import appends every value again.
 */
package eu.quasarel.esub.builder.domain.picklist;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_IMPORT_PICKLISTS;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.util.Configurable;
import eu.quasarel.esub.builder.util.ConstantsHelper;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

@ApplicationScoped
public class PicklistController extends Configurable {
    
    /**
     * Matches the "other" picklist value (case insensitive) to open
     * the picklists!
     */
    private static final String OPEN_KEYWORD = "other";

    /**
     * Keyed by the Picklist column, so one file can fill several picklists and one picklist can
     * span files, with values kept in read order.
     */
    private Map<String, Picklist> picklists;

    public PicklistController() {
        picklists = new HashMap<>();
    }

    public void importPicklists() {
        Path parentPath = ConstantsHelper.getDirectory(cfgProperties, BuilderError.BE_1200_PICKLISTS, CFG_IMPORT_PICKLISTS);

        List<Path> picklistFiles;
        try (Stream<Path> files = Files.list(parentPath)) {
            picklistFiles = files.collect(Collectors.toList());
        } catch (Exception ex) {
            throw new BuilderException(BuilderError.BE_1200_PICKLISTS, ex, "Cannot list files in path: " + parentPath);
        }
        
        for (Path picklistFilePath : picklistFiles) {
            // Read the CSV file that has a picklist definition
            try (Reader in = new FileReader(picklistFilePath.toFile())) {

            String[] headers = new String[]{"Picklist", "Code", "Decode", "Info", "Enabled", "LastChange", "Origin"};
            // The header names are fixed here and the file's first line is skipped, so columns are
            // matched by position, not by the file's own header text.
            Iterable<CSVRecord> records = CSVFormat.newFormat(';').withHeader(headers).withSkipHeaderRecord().parse(in);
            
            for (CSVRecord record : records) {
                String picklistName = record.get("Picklist");

                if (!picklists.containsKey(picklistName)) {
                    picklists.put(picklistName, new Picklist(picklistName, new ArrayList<>()));
                }
                Picklist picklist = picklists.get(picklistName);

                String code = record.get("Code");
                String decode = record.get("Decode");

                // A blank code falls back to the decode, so a row with empty code and decode
                // "Other" also opens the picklist below.
                if (StringUtils.isBlank(code)) {
                    code = decode;
                }
                if (OPEN_KEYWORD.equalsIgnoreCase(code)) {
                    picklist.setOpen(true);
                }

                // Only the word enabled, in any case, counts as true; empty or any other text
                // gives false.
                boolean isEnabled = "enabled".equalsIgnoreCase(record.get("Enabled"));
                // LastChange must be a year, a dot and a German month abbreviation; a row that
                // fails to parse aborts the whole import.
                picklist.getValues().add(new PicklistValue(
                        code,
                        decode,
                        record.get("Info"),
                        isEnabled,
                        YearMonth.parse(record.get("LastChange"),
                                DateTimeFormatter.ofPattern("yyyy.LLL")
                                .withLocale(Locale.GERMAN)),
                        record.get("Origin")));
            }
            } catch (Exception ex) {
                // A failure in one file stops the loop; picklists and values read before it stay
                // in the map.
                throw new BuilderException(BuilderError.BE_1200_PICKLISTS, ex,
                        "Cannot load picklist file: " + picklistFilePath);
            }
        }
        
    }

    public List<Picklist> getAll() {
        return new ArrayList<>(picklists.values());
    }

    public Picklist get(String picklistName) {
        return picklists.get(picklistName);
    }

    /**
     * Returns the first value whose code equals the argument exactly, case-sensitive; an unknown
     * picklist name yields empty, whereas get returns null.
     */
    public Optional<PicklistValue> getByCode(String picklistName, String code) {
        Picklist pl = picklists.get(picklistName);
        
        if (pl == null) { return Optional.empty(); }

        return pl.getValues().stream()
                .filter(plv -> plv.getCode().equals(code))
                .findFirst();
    }

    public Optional<PicklistValue> getByDecode(String picklistName, String decode) {
        Picklist pl = picklists.get(picklistName);
        
        if (pl == null) { return Optional.empty(); }

        return pl.getValues().stream()
                .filter(plv -> plv.getDecode().equals(decode))
                .findFirst();
    }
}
