/*
 * Holds static helpers for a management application: version-string checks, number and IP parsing,
 * a compact map serialization, random passwords, a properties-style file loader, and SSH-based
 * operations on a remote host. The map helpers pair up: mapToString gzips a serialized map and
 * packs the bytes into chars, and stringToMap reverses both steps in the opposite order.
 * LineReader feeds load one logical line at a time through its shared lineBuf, which load reads
 * directly after each readLine call. The SSH helpers run shell commands through a caller-supplied
 * SSHSession and turn non-zero exit codes or timeouts into IOException.
 */
package com.valtarex.alterpath.common.utils;

import com.valtarex.alterpath.common.ssh.ExecResponse;
import com.valtarex.alterpath.common.ssh.SSHSession;
import com.valtarex.alterpath.common.ssh.TimeoutException;
import com.valtarex.alterpath.nmm.common.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * <p>
 * Title: Utils
 * </p>
 * 
 * <p>
 * Description: This has some useful utilities functions needed for NMM
 * projects.
 * </p>
 * 
 */

public abstract class Utils
{

    /**
     * The private constructor, together with the abstract modifier, keeps the class from being
     * instantiated; every member is used statically.
     */
    private Utils()
    {
    }

    public static Logger logger = LoggerUtil.getLogger();

    /**
     * Remote list of configuration file paths that addFileIntoSaveList reads, checks and rewrites.
     */
    private static final String CS_CONFIG_FILES = "/etc/config_files";

    private static final String PLUGIN_VER_FORMAT = "(\\d+\\.)(\\d+\\.)(\\d+)|(\\d+\\.)(\\d+\\.)(\\d+)(\\.\\w+)";



    /**
     * Get the Class Name from where this Utility function has been called. This
     * will be useful to fetch the class name for Logger's while initialization
     * 
     * @return Class name
     */
    public static String getClassName() {
        // Element 0 of the new Throwable's stack trace is getClassName itself, so element 1 is the
        // method that called it.
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        // Get the Class where this function has been called
        return (elements[1].getClassName());
    }

    /**
     * Checks whether the system version is minimumVersion or later.
     * 
     * @param version
     * @param minimumVersion
     * @return true if the system version is minimumVersion or later, false
     *         otherwise.
     */
    public static boolean isMinimumVersion(String version,
            String minimumVersion) {
        boolean isMinimumVersion = false;
        if ((version != null) && (minimumVersion != null)) {
            // The version text between index 2 and the first space is used, so that space must be
            // at index 2 or later or substring throws. For "V:5.2-3 build" this yields "5.2-3",
            // then "52-3" once dots are dropped, then 52.3. A minimum of "5.1-0" becomes 51.0, so
            // the result is true.
            double versionNumber = Double.parseDouble(version.substring(2,
                    version.indexOf(" ")).replace(".", "").replace("-", "."));
            double minimumVersionNumber = Double.parseDouble(minimumVersion
                    .replace(".", "").replace("-", "."));
            isMinimumVersion = versionNumber >= minimumVersionNumber;
        }
        return isMinimumVersion;
    }

    public static boolean isNumber(String str) {

        boolean isnumber = true;

        // An empty string never enters the loop and so counts as a number; a sign or decimal point
        // makes the result false.
        for (int i = 0; i < str.length(); i++) {

            if ((str.charAt(i) < '0') || (str.charAt(i) > '9')) {
                isnumber = false;
                break;
            }
        }
        return isnumber;
    }

    public static String[] stringParseByAnyChar(String string, char character) {
        // The separator character is escaped and placed in a character class with "+", so runs of
        // it split as one. Splitting "a,,b" on ',' gives ["a", "b"].
        Pattern p = Pattern.compile("[\\" + character + "]+");
        String[] columns = null;
        columns = p.split(string.trim());
        return columns;
    }

    public static boolean checkFormat(String strVersion, String regExpr) {

        boolean formatMatched = false;
        Pattern pat = Pattern.compile(regExpr);
        Matcher mat = pat.matcher(strVersion);
        boolean matched = mat.matches();
        if (matched) {
            formatMatched = true;
        }
        return formatMatched;
    }

    public static String comparePluginVersion(String DSviewPluginVer,
            String AppPluginVer) {
        String validVersion = null;
        // Accepts exactly three dot-separated digit groups, optionally followed by a fourth
        // word-character part. Only the first three parts are compared below.
        String validFormat = "(\\d+\\.)(\\d+\\.)(\\d+)|(\\d+\\.)(\\d+\\.)(\\d+)(\\.\\w+)";
        if (checkFormat(DSviewPluginVer, validFormat)
                && checkFormat(AppPluginVer, validFormat)) {

            String DSverArr[] = DSviewPluginVer.split("\\.");
            String APPverArr[] = AppPluginVer.split("\\.");

            String DSMajVer = DSverArr[0];
            String DSMinVer = DSverArr[1];
            String DSRelVer = DSverArr[2];

            String APPMajVer = APPverArr[0];
            String APPMinVer = APPverArr[1];
            String APPRelVer = APPverArr[2];

            // True when the App version is strictly greater, compared as major, then minor, then
            // release. For DS "1.2.3" and App "1.3.0", majors tie and minor 3 > 2, so the message
            // is returned. Equal or older App versions leave the result null.
            if ((Integer.parseInt(APPMajVer) > Integer.parseInt(DSMajVer))
                    || ((Integer.parseInt(APPMajVer) == Integer
                            .parseInt(DSMajVer)) && (Integer
                            .parseInt(APPMinVer) > Integer.parseInt(DSMinVer)))
                    || ((Integer.parseInt(APPMajVer) == Integer
                            .parseInt(DSMajVer))
                            && (Integer.parseInt(APPMinVer) == Integer
                                    .parseInt(DSMinVer)) && (Integer
                            .parseInt(APPRelVer) > Integer.parseInt(DSRelVer)))) {
                validVersion = "DSView Plug in version is smaller ";
            }
        } else {
            validVersion = "Version must be either in x.x.x or x.x.x.w, where x:[0-9] and w:[a-zA-Z_0-9]";
        }
        return validVersion;
    }
    
    public static long ipToLong(String ip)
    {
        ip = ip.trim();
        String[] parts = ip.split("\\.");

        long v = 0;
        for (int i = 0; i < parts.length; i++)
        {
            v = (v << 8) + Integer.parseInt(parts[i]);
        }
        return v;
    }

    public static String mapToString(Map map) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            // Serialized bytes go through the GZIP stream into bout; closing oout flushes and
            // finishes the GZIP trailer, which must happen before bout is read below.
            GZIPOutputStream gout = new GZIPOutputStream(bout);        
            ObjectOutputStream oout = new ObjectOutputStream(gout);
            
            oout.writeObject(map);
            oout.close();
        } catch(NotSerializableException ex) {
            logger.log(Level.SEVERE, "invalid map", ex);
            IllegalArgumentException nex = new IllegalArgumentException(
                    "all objects inside the map have to be serializable");
            nex.initCause(ex);
            throw nex;            
        } catch(IOException ex) {
            logger.log(Level.SEVERE, "error serializing map", ex);
            throw new RuntimeException("error serializing map", ex);
        }
        
        
        // Two bytes are packed per char, so the resulting string has about half as many chars as
        // the compressed data has bytes.
        String str = new String(bytesToChars(bout.toByteArray()));
        return str;
    }

    public static Map stringToMap(String str) {
        long startTime = System.currentTimeMillis();
        // charsToBytes always yields two bytes per char, so a map string built from an odd byte
        // count comes back with one extra zero byte after the GZIP data.
        byte[] bytes = charsToBytes(str.toCharArray());  
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        
        try {
            GZIPInputStream gin = new GZIPInputStream(bin);
            ObjectInputStream oin = new ObjectInputStream(gin);
            Map map = (Map) oin.readObject();
            oin.close();
            return map;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "error de-serializing map", ex);
            throw new RuntimeException("error de-serializing map", ex);
        } finally {
            if (logger.isLoggable(Level.FINE)) {
                long endTime = System.currentTimeMillis();
                logger.fine("time to de-serialize map: " + (endTime - startTime));
            }
        }
    }
    
    // packs two bytes (little-endian) into each char; an odd trailing byte gets its own char
    private static char[] bytesToChars(byte[] b) {
        // mod is 1 for an odd byte count; that last byte then gets a char of its own with a zero
        // high half.
        int mod = b.length % 2;
        int i;

        char c[] = new char[b.length / 2 + mod];
        
        int loopSize = c.length;        
        if (mod != 0) {
            c[loopSize - 1] = (char) (b[b.length - 1] & 0xff);
            loopSize--;
        }
        
        for (i = 0; i < loopSize; i++) {
            // The odd-index byte becomes the high half. For bytes {0x01, 0x02, 0x03}, c[0] =
            // 0x0201 and c[1] = 0x0003.
            int b1 = b[i * 2 + 1] & 0xff;
            int b2 = b[i * 2] & 0xff;
            c[i] = (char) ((b1 << 8) + b2);
        }

        return c;
    }
    
    private static byte[] charsToBytes(char[] c) {
        int i;

        byte b[] = new byte[c.length * 2];

        for (i = 0; i < c.length; i++) {
            // The low byte is written first, mirroring bytesToChars, so {0x0201, 0x0003} becomes
            // {0x01, 0x02, 0x03, 0x00}.
            b[i * 2] = (byte) (c[i] & 0xff);
            b[i * 2 + 1] = (byte) ((c[i] >> 8) & 0xff);
        }

        return b;
    }

    public static Object getKeyInTheMapGivenAValue(Map map, Object value) {
        // A null value returns null immediately, so keys mapped to null are never reported.
        if (value == null)
        {
            return null;
        }
        
        // Keys are scanned in the map's iteration order, and the first key whose value equals the
        // given one is returned; with duplicate values the result depends on that order.
        Set keySet = map.keySet();
        Iterator it = keySet.iterator();
        while ( it.hasNext()) {
            Object key = it.next();
            Object obj = map.get(key);
            if ((obj != null) && obj.equals(value)) 
            {
                return key;    
            }
        }
        return null;
    }

    /**
     * 62 characters: digits and upper- and lowercase ASCII letters.
     */
    public static final String passwordChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    public static String generateRandomPassword(int minLength, int maxLength)
    {
        // Lengths are clamped to 1..255 before the range check. A maxLength below 1 therefore
        // always yields null, as does minLength 300, since maxLength becomes 255 and is then
        // smaller.
        if (minLength < 1)
        {
            minLength = 1;
        }
        if (maxLength > 255)
        {
            maxLength = 255;    
        }
        
        if (minLength > maxLength)
        {
            return null;
        }
        
        Random rand = new SecureRandom();
        // nextInt's bound includes both ends of the range: min 8 and max 12 call nextInt(5),
        // giving a length of 8 to 12.
        int pwdLength = minLength + rand.nextInt(maxLength - minLength + 1);
        char[] pwd = new char[pwdLength];
        
        for( int i = 0; i < pwdLength; i++)
        {
            int charPos = rand.nextInt(passwordChars.length());
            pwd[i] = passwordChars.charAt(charPos);
        }
        
        return String.copyValueOf(pwd);
    }

    // wraps a value in single quotes so the shell takes it literally
    private static String shellQuote(String s)
    {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'. A null argument becomes the literal text 'null'.
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * egrep runs first because the append below must not add a duplicate entry.
     */
    public static void addFileIntoSaveList(String filePath, SSHSession session) 
    throws IOException
    {
        String sudo = "sudo ";
        
        // Every remote command is given a timeout of 60 * 1000 milliseconds, i.e. 60 seconds.
        ExecResponse r = null;
        try
        {
            // check if the file is already in the saved list
            r = session.execute(sudo + " egrep " + shellQuote(filePath + "$") + " " + CS_CONFIG_FILES, 60 * 1000);
        }
        catch( TimeoutException ex)
        {
            IOException nex = new IOException( "Uanble to check if " + filePath + " is already in " + 
                                               CS_CONFIG_FILES);
            nex.initCause(ex);
            throw nex;
        }
        
        // egrep exits with 0 on a match, 1 on no match and above 1 on an error. The "$" anchor
        // matches any line that ends with the path, read as an extended regex, and an exit of 0
        // leaves the list untouched.
        if (r.getCode() > 1)
        {
            throw new IOException( "Uanble to check if " + filePath + " is already in " + 
                    CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());
        }
        else if (r.getCode() == 1)
        {
            // the file is not in the saved list
            try
            {
                // add the file to the saved list
                String tempFile = "/tmp/config_files." + System.currentTimeMillis();
                // The list is edited through a copy under /tmp, named with the current time in
                // milliseconds, and then copied back with sudo.
                r = session.execute(sudo + " cat " + CS_CONFIG_FILES + " > " + tempFile, 60 *1000);
                
                if (r.getCode() != 0)
                {
                    throw new IOException( "Uanble to insert " + filePath + " into " + 
                            CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());                
                }
                
                // echo runs without sudo, so the temporary copy must be writable by the SSH user.
                r = session.execute("echo " + shellQuote(filePath) + " >> " + tempFile, 60 *1000);
                if (r.getCode() != 0)
                {
                    throw new IOException( "Uanble to insert " + filePath + " into " + 
                            CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());                
                }
                // cp -f overwrites the list in place with the extended copy.
                r = session.execute(sudo + "cp -f " + tempFile + " " + CS_CONFIG_FILES, 60 * 1000);
                if (r.getCode() != 0)
                {
                    throw new IOException( "Uanble to insert " + filePath + " into " + 
                            CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());                
                }
                
                // If this cleanup fails the list has already been updated, but the method still
                // throws IOException.
                r = session.execute("rm -f " + tempFile, 60 *1000);
                if (r.getCode() != 0)
                {
                    throw new IOException( "Uanble to insert " + filePath + " into " + 
                            CS_CONFIG_FILES + " - " + r.getISO8859_1ErrString());                
                }
            }
            catch(TimeoutException ex)
            {
                IOException nex = new IOException( "Uanble to insert " + filePath + " into " + 
                       CS_CONFIG_FILES);
               nex.initCause(ex);
               throw nex;
            }
        }
    }
    
    /**
     * Reads a stream in 8192-byte chunks and assembles logical lines in lineBuf, which grows as
     * needed. inOff and inLimit mark the unread part of inBuf between calls.
     */
    static class LineReader
    {
        public LineReader(InputStream inStream) {
            this.inStream = inStream;
        }
        byte[] inBuf = new byte[8192];
        char[] lineBuf = new char[1024];
        int inLimit = 0;
        int inOff = 0;
        InputStream inStream;

        /**
         * Returns the length of the next logical line held in lineBuf, or -1 at end of stream.
         * Blank lines and comment lines are skipped, leading whitespace is dropped, and a line
         * ending in an odd number of backslashes continues onto the next line.
         */
        int readLine() throws IOException {
            int len = 0;
            char c = 0;

            boolean skipWhiteSpace = true;
            boolean isCommentLine = false;
            boolean isNewLine = true;
            boolean appendedLineBegin = false;
            boolean precedingBackslash = false;
            boolean skipLF = false;

            while (true) {
                if (inOff >= inLimit) {
                    inLimit = inStream.read(inBuf);
                    inOff = 0;
                    // At end of stream a partial line is still returned unless nothing was
                    // collected or the pending text was a comment.
                    if (inLimit <= 0) {
                        if (len == 0 || isCommentLine) {
                            return -1;
                        }
                        return len;
                    }
                }
                //The line below is equivalent to calling a
                //ISO8859-1 decoder.
                c = (char) (0xff & inBuf[inOff++]);
                // After a continuation ending in "\r", a following "\n" is part of the same line
                // break and is dropped.
                if (skipLF) {
                    skipLF = false;
                    if (c == '\n') {
                        continue;
                    }
                }
                if (skipWhiteSpace) {
                    if (c == ' ' || c == '\t' || c == '\f') {
                        continue;
                    }
                    // End-of-line characters are only skipped as blanks at the start of a fresh
                    // line; after a continuation they end the line.
                    if (!appendedLineBegin && (c == '\r' || c == '\n')) {
                        continue;
                    }
                    skipWhiteSpace = false;
                    appendedLineBegin = false;
                }
                if (isNewLine) {
                    isNewLine = false;
                    // Only the first non-blank character of a line decides whether it's a comment,
                    // so "#" later in a line is kept.
                    if (c == '#' || c == '!') {
                        isCommentLine = true;
                        continue;
                    }
                }

                if (c != '\n' && c != '\r') {
                    lineBuf[len++] = c;
                    // The buffer doubles when full; if doubling overflows int, the size is capped
                    // at Integer.MAX_VALUE.
                    if (len == lineBuf.length) {
                        int newLength = lineBuf.length * 2;
                        if (newLength < 0) {
                            newLength = Integer.MAX_VALUE;
                        }
                        char[] buf = new char[newLength];
                        System.arraycopy(lineBuf, 0, buf, 0, lineBuf.length);
                        lineBuf = buf;
                    }
                    //flip the preceding backslash flag
                    if (c == '\\') {
                        // A pair of backslashes escapes itself, so "a\\\\" (two backslashes) does
                        // not continue the line, while "a\\" with one does.
                        precedingBackslash = !precedingBackslash;
                    } else {
                        precedingBackslash = false;
                    }
                }
                else {
                    // reached EOL
                    if (isCommentLine || len == 0) {
                        isCommentLine = false;
                        isNewLine = true;
                        skipWhiteSpace = true;
                        len = 0;
                        continue;
                    }
                    // The next chunk is read here so the precedingBackslash check sees whether
                    // more input exists; with none, the line is returned as it is.
                    if (inOff >= inLimit) {
                        inLimit = inStream.read(inBuf);
                        inOff = 0;
                        if (inLimit <= 0) {
                            return len;
                        }
                    }
                    // The continuation backslash is removed from the line, and the next line's
                    // leading whitespace is skipped before its text is appended.
                    if (precedingBackslash) {
                        len -= 1;
                        //skip the leading whitespace characters in following line
                        skipWhiteSpace = true;
                        appendedLineBegin = true;
                        precedingBackslash = false;
                        if (c == '\r') {
                            skipLF = true;
                        }
                    } else {
                        return len;
                    }
                }
            }
        }
    }
    
    /**
     * Parses key/value lines into properties, keeping escape sequences as raw text via
     * loadConvert.
     */
    public static void load(InputStream inStream, Properties properties) throws IOException
    {
        char[] convtBuf = new char[1024];
        LineReader lr = new LineReader(inStream);

        char [] lineBuf;

        while (true) {
            int limit = lr.readLine();
            if (limit < 0) {
                break;
            }
            lineBuf = lr.lineBuf;

            int keyLen = 0;
            int valueStart = limit;
            boolean hasSep = false;

            boolean precedingBackslash = false;
            // The key ends at the first unescaped '=', ':', space, tab or form feed. For "a\=b=c"
            // the escaped '=' stays in the key "a\=b".
            while (keyLen < limit) {
                char c = lineBuf[keyLen];
                //need check if escaped.
                if ((c == '=' || c == ':') && !precedingBackslash) {
                    valueStart = keyLen + 1;
                    hasSep = true;
                    break;
                } else if ((c == ' ' || c == '\t' ||  c == '\f') && !precedingBackslash) {
                    valueStart = keyLen + 1;
                    break;
                }

                if (c == '\\') {
                    precedingBackslash = !precedingBackslash;
                } else {
                    precedingBackslash = false;
                }
                keyLen++;
            }
            // Whitespace after the key is skipped, plus at most one '=' or ':' if none ended the
            // key. "a = b" gives key "a" and value "b", and "a == b" gives value "= b".
            while (valueStart < limit) {
                char c = lineBuf[valueStart];
                if (c != ' ' && c != '\t' &&  c != '\f') {
                    if (!hasSep && (c == '=' ||  c == ':')) {
                        hasSep = true;
                    } else {
                        break;
                    }
                }
                valueStart++;
            }
            // convtBuf is passed in but not read, because loadConvert copies the chars straight
            // into a String.
            String key = loadConvert(lineBuf, 0, keyLen, convtBuf);
            String value = loadConvert(lineBuf, valueStart, limit - valueStart, convtBuf);
            properties.put(key, value);
        }
    }
    
    // escapes are not converted; the text is taken as is
    private static String loadConvert (char[] in, int off, int len, char[] convtBuf) {
        return new String(in, off, len);
    }    
    
    public static InputStream[] downloadMultipleFiles(SSHSession session, 
            long timeout, String ... fileNames) throws TimeoutException, IOException
    {
        // cat all specified files into one output, each followed by a separator line
        StringBuilder sb = new StringBuilder();
        // The separator contains the current time in milliseconds, which makes it unlikely to
        // appear inside a downloaded file.
        String separator = "--------------" + System.currentTimeMillis() + "--------------";
        String separatorFile = "/tmp/separator" + System.currentTimeMillis();
        sb.append("printf '\\n").append(separator).append("\\n' > ").
            append(separatorFile).append("; sudo cat ");
        // The separator file holds "\n" + separator + "\n", so that full text is what marks the
        // end of each file in the combined output.
        separator = "\n" + separator + "\n"; 
        
        for(int i = 0; i < fileNames.length; i++)
        {
            sb.append(fileNames[i]).append(" ").append(separatorFile).append(" ");
        }
        sb.append("; rm -f ").append(separatorFile);
        
        ExecResponse r = session.execute(sb.toString(), timeout);
        
        
        // The string is decoded as ISO-8859-1, one char per byte, so indexes found in files are
        // valid byte offsets into fileBytes.
        byte[] fileBytes = r.getOut();
        String files = r.getISO8859_1OutString();
        
        String errors = r.getISO8859_1ErrString();
        errors = errors != null ? errors.trim() : "";
        
        if (errors.length() >  0 )
        {
            logger.severe("error reading multiple files '" + errors + "'");
        }
        
        //Transform the received array of bytes into an array of InputStream
        //The InputStream array index corresponds to the fileNames array index.  
        InputStream[] streams = new InputStream[fileNames.length];
        int startPos = 0;
        int endPos = 0;
        
        for(int i = 0; i < streams.length; i++)
        {
            // Parts are taken in the order given, so stream i holds fileNames[i]. If a file is
            // missing and cat prints nothing for it, the remaining parts shift.
            endPos = files.indexOf(separator, startPos);
            if( endPos < 0)
            {
                throw new IOException("could not find separator " + i);
            }
            else if (endPos != startPos) // empty files leave a null stream
            {
                // An empty file puts the marker right at startPos, so endPos equals startPos and
                // that slot stays null.
                streams[i] = new ByteArrayInputStream(fileBytes,
                        startPos, endPos - startPos);
                
                if (logger.isLoggable(Level.FINEST))
                {
                    String part = new String(fileBytes, startPos, endPos - startPos);
                    logger.finest("part " + i + ": \n" + part);
                }                
            }
            // The next part starts just after the full marker, newlines included.
            startPos = endPos + separator.length();
        }
        
        return streams;
        
    }

}
