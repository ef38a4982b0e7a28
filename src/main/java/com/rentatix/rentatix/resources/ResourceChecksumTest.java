/*
 * Verifies that the app's bundled strings, colors and files match expected values listed in a raw
 * checksum resource. checkResources first resolves the generated R$string and R$color classes by
 * reflection. readChecksumFile then parses each "path|digits" line and decodes its digits. The
 * first six decoded lines fill a header; every later line goes to onChecksumLineRead, which
 * compares it with an Adler-32 of a string or file, a color value, or a file length. The header
 * gives the total line count, the length of each section and the key for decoding later lines,
 * while one shared Adler32 and the per-type counters serve every check and feed the summary log
 * line.
 */
package com.rentatix.rentatix.resources;

import android.content.Context;
import android.content.res.Resources;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

public class ResourceChecksumTest {
    private static final int NUM_HEADERS = 6;
    /**
     * A line is a path of letters, digits, underscore, slash, dot or dash, then a pipe, then two
     * or more digits; this guarantees decodeValueString a shift digit followed by at least one
     * more digit.
     */
    private static final Pattern resourceChecksumRegex = Pattern.compile("([a-zA-Z0-9\\_/\\.-]+)\\|([0-9]{2,})");
    /**
     * Key for decoding the header lines; header[5] starts from it and is replaced once the sixth
     * header line is read.
     */
    static final int fixedRandom = 365990158;
    private final ALog log = new ALog("chksum");
    private final Context app;
    /**
     * Shared by checksumFile and checksumString, which each reset it before feeding bytes.
     */
    private final Checksum checksum = new Adler32();
    
    private int numFiles = 0;
    private int numStrings = 0;
    private int numColors = 0;
    private int numLengths = 0;
    private Class<?> stringsClass = null;
    private Class<?> colorsClass = null;
    
    public ResourceChecksumTest(Context app) {
        super();
        this.app = app;
    }
    
    /**
     * Both R classes must resolve before any line is read, because the string and color checks
     * reflect on them; if either is missing the whole check returns false.
     */
    public boolean checkResources() {
        log.info("Starting resources check");
        String packageName;
        try {
            packageName = app.getPackageName();
            stringsClass = Class.forName(packageName + ".R$string");
        } catch (ClassNotFoundException e) {
            log.error("Unable to find R.string", e);
            return false;
        }
        try {
            packageName = app.getPackageName();
            colorsClass = Class.forName(packageName + ".R$color");
        } catch (ClassNotFoundException e) {
            log.error("Unable to find R.color", e);
            return false;
        }
        boolean ret = readChecksumFile(R.raw.rentatix_checksums);
        log.info("Done resources check on %1$d strings, %2$d colors, %3$d files by sum and %4$d files by length. Passed: %5$s", 
                numStrings, numColors, numFiles, numLengths, ret);
        return ret;
    }
    
    private boolean readChecksumFile(int rawFileId) {
        boolean ret;
        InputStream in = app.getResources().openRawResource(rawFileId);
        DataInputStream di = new DataInputStream(in);
        BufferedReader reader = new BufferedReader(new InputStreamReader(di));
        int expectedLineCount = 0;
        // Indexes 0 to 5 come from the six header lines; index 6 is never written, so it stays
        // zero and lets the section walk finish. header[0] counts the data lines, and header[1] to
        // header[4] are the lengths of the string, color, file-checksum and file-length sections.
        int[] header = new int[NUM_HEADERS + 1];
        int currentSection = 0;
        header[NUM_HEADERS-1] = fixedRandom;
        try {
            String line;
            int lineCount = 0;
            // The header is section 0 and ends after six lines.
            int currentSectionEndLine = NUM_HEADERS;
            
            while(null != (line = reader.readLine())) {
                Matcher m = resourceChecksumRegex.matcher(line);
                // A malformed line aborts the check at once; the finally block still closes the
                // reader.
                if (!m.matches()) {
                    log.error("Invalid checksum entry: %1$s", line);
                    return false;
                }
                String path = m.group(1);
                String value = m.group(2);
                long checksum = decodeValueString(value, header[NUM_HEADERS-1]);
                if(0 == currentSection) {
                    // Header slots start at zero apart from header[5], so XOR stores the decoded
                    // value directly.
                    header[lineCount] ^= (int)checksum;
                } else {
                    if(!onChecksumLineRead(path, checksum, currentSection)) {
                        return false;
                    }
                }
                
                // When a section reaches its last line, the next section's length is added to form
                // its end line. A zero-length section is skipped straight away.
                if(++lineCount == currentSectionEndLine) {
                    // Example: with header[1] = 3 and header[2] = 0, reading six header lines
                    // moves to section 1 with its end at 9. At line count 9, section 2 adds zero,
                    // so the loop advances again to section 3 with its end at 9 + header[3].
                    // Capping at NUM_HEADERS keeps the header index in range.
                    while(lineCount == currentSectionEndLine && currentSection < NUM_HEADERS) {
                        currentSection++;
                        currentSectionEndLine += header[currentSection];
                    }
                }
            }
            expectedLineCount = lineCount;
            ret = true;
        } catch (IOException e) {
            log.error("Error reading checksum file", e);
            ret = false;
        } catch (InvalidAlgorithmParameterException e) {
            log.error("Error reading checksum file", e);
            ret = false;
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
        // header[0] is the number of lines after the header, so a truncated or padded file fails
        // even if every line it did check matched.
        if(ret && expectedLineCount != NUM_HEADERS + header[0]) {
            log.error("Final line count is invalid. Expected %1$d but found %2$d", NUM_HEADERS + header[0], expectedLineCount);
            ret = false;
        }
        return ret;
    }
    
    /**
     * type is the current section number: 1 is string checksums, 2 is colors, 3 is file checksums
     * and 4 is file lengths; any other section compares against zero. The helpers return -1 when a
     * lookup or read fails.
     */
    private boolean onChecksumLineRead(String path, long testSum, int type) {
        long expectedSum;
        switch(type) {
        case 1:
            expectedSum = checksumString(path);
            break;
        case 2:
            expectedSum = getConvertedColorValue(path);
            break;
        case 3:
            expectedSum = checksumFile(path);
            break;
        case 4:
            expectedSum = getFileLength(path);
            break;
        default:
            log.error("Checksum %1$s read with unexpected type %2$d", path, type);
            expectedSum = 0;
            break;
        }
        if(testSum != expectedSum) {
            log.error("Invalid checksum for %1$s. Expected %2$d but got %3$d", path, testSum, expectedSum);
        }
        return testSum == expectedSum;
    }
    
    /**
     * Streams the class-loader resource in 1 KB chunks into the shared Adler32; a missing path or
     * a read error returns -1.
     */
    private long checksumFile(String path) {
        long result = -1L;
        
        numFiles++;
        checksum.reset();
        
        int bytesRead = 0;
        InputStream inputStream = app.getClassLoader().getResourceAsStream(path);
        byte[] buffer = new byte[1024];
        
        if (inputStream == null) {
            log.error("Unable to find or open asset %1$s in package", path);
            return result;
        }
        
        try {
            while((bytesRead = inputStream.read(buffer)) > 0) {
                checksum.update(buffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            log.error("Error checksumming %1$s", e, path);
            return result;
        }
        
        result = checksum.getValue();
        
        return result;
    }
    
    /**
     * Gets the size by reading the whole stream and summing the chunk lengths; a missing path or a
     * read error returns -1.
     */
    private long getFileLength(String path) {
        long result = -1L;
        
        numLengths++;
        
        int bytesRead = 0;
        int totalBytesRead = 0;
        InputStream inputStream = app.getClassLoader().getResourceAsStream(path);
        byte[] buffer = new byte[1024];
        
        if (inputStream == null) {
            log.error("Unable to find or open asset %1$s in package", path);
            return result;
        }
        
        try {
            while((bytesRead = inputStream.read(buffer)) > 0) {
                totalBytesRead += bytesRead;
            }
        }
        catch (IOException e) {
            log.error("Error reading length of %1$s", e, path);
            return result;
        }
        
        return totalBytesRead;
    }
    
    /**
     * Checksums the resolved string value, not its resource name.
     */
    private long checksumString(String stringName) {
        long result = -1L;
        int resourceId;
        
        numStrings++;
        checksum.reset();
        
        try {
            resourceId = getResourceId(stringName, stringsClass);
        } catch(NoSuchFieldException e) {
            return result;
        }

        String value; 

        try {
            value = app.getResources().getString(resourceId); 
        } catch (Resources.NotFoundException e) {
            log.error("Unable to find string %1$s in resources", e, stringName);
            return result;
        }
        // Real newlines become the two characters backslash and n before hashing, so the expected
        // sums must be computed on that escaped form.
        value = value.replace("\n", "\\n");
        byte[] stringBytes;
        try {
            stringBytes = value.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to decode string %1$s with value %2$s", e, stringName, value);
            return result;
        }
        checksum.update(stringBytes, 0, stringBytes.length);
        
        result = checksum.getValue();
        
        return result;
    }    
    
    /**
     * Reads the static int field named resourceName from the given R class. Each failure is logged
     * and rethrown as NoSuchFieldException, which the callers turn into -1.
     */
    private int getResourceId(String resourceName, Class<?> resourceClass) throws NoSuchFieldException {
        Field resourceField;
        try {
            resourceField = resourceClass.getDeclaredField(resourceName);
        } catch (SecurityException e) {
            log.error("Invalid field name %1$s", e, resourceName);
            throw new NoSuchFieldException();
        } catch (NoSuchFieldException e) {
            log.error("Invalid field name %1$s", e, resourceName);
            throw e;
        }
        
        int resourceId;
        try {
            // The field is static, so the object argument is ignored.
            resourceId = resourceField.getInt(resourceClass);
        } catch (IllegalArgumentException e) {
            log.error("Unable to get value for %1$s", e, resourceName);
            throw new NoSuchFieldException();
        } catch (IllegalAccessException e) {
            log.error("Unable to get value for %1$s", e, resourceName);
            throw new NoSuchFieldException();
        }
        return resourceId;
    }
    
    private long getConvertedColorValue(String colorName) {
        long result = -1L;
        int resourceId;
        numColors++;
        
        try {
            resourceId = getResourceId(colorName, colorsClass);
        } catch(NoSuchFieldException e) {
            return result;
        }
        
        int value;
        try {
            value = app.getResources().getColor(resourceId); 
        } catch (Resources.NotFoundException e) {
            log.error("Unable to find color %1$s in resources", e, colorName);
            return result;
        }
        
        // toHexString gives the unsigned form, so opaque black (int -16777216) becomes "ff000000"
        // and parses to 4278190080, a non-negative value like the decoded ones.
        result = Long.parseLong(Integer.toHexString(value), 16);
        
        return result;
    }

    /**
     * The first digit n is a rotation count, and the remaining number is rotated left by n within
     * 32 bits and then XORed with key. Example: n = 1 and number 2147483649 (0x80000001) give 2 |
     * 1 = 3 before the XOR.
     */
    private long decodeValueString(String value, long key) throws InvalidAlgorithmParameterException {
        int shift = Integer.parseInt(value.substring(0, 1));
        // A zero shift is rejected; the exception ends the read and the check returns false.
        if(0 == shift)
            throw new InvalidAlgorithmParameterException("Read invalid shift value of 0");
        long shifted = Long.parseLong(value.substring(1));
        
        long unshifted = (long) ((shifted << shift) & 0xFFFFFFFFL) | (long)(shifted >>> (32 - shift));

        return unshifted ^ key;
    }
}
