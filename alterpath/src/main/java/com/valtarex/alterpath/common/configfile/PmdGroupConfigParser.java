/*
 * Reads /etc/pmdgrp.conf into a flat map for the DefaultConfigFileHandler framework; only reading
 * is implemented, since merge and fileWriter throw. parse keeps only lines that begin with '$tty'
 * after trimLeadingChars. From each such line it takes the serial device named by a '$ttyS<n>'
 * token and maps each outlet or name listed on the line to that device. These lines also add the
 * PmdConfigParser.CONFIGURATION_GROUP key with an empty value, which marks that group lines were
 * read. A later line overwrites any earlier entry with the same key.
 */
package com.valtarex.alterpath.common.configfile;

import com.valtarex.alterpath.common.to.AbstractTransferObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PmdGroupConfigParser extends DefaultConfigFileHandler {        
     
    private static final String filename = "/etc/pmdgrp.conf";

    private static final String KILL_ALL_ADMIN_SESSIONS_CMD = "sudo /bin/dsviewKillAdmin";
    private static final String RELOAD_CMD = "sudo /bin/runconf";
    
    @Override
    public String getFileName() {
        return filename;
    }

    @Override
    public String getReLoadCommand() {
        return KILL_ALL_ADMIN_SESSIONS_CMD + ";" + RELOAD_CMD;
    }
    
    /**
     * retorna um mapa indicando o nome do host ou do grupo (por exemplo 'host.10' ou '2.10')
     * e o tty (por exemplo 'ttyS1'), adicionando um atributo indicador de grupo
     * ('PmdGroupConfiguration' => '') quando alguma linha '$ttySX' foi lida.
     */
    public Map parse(InputStream in) throws IOException, ParseException {
        Map resultMap = new HashMap();
        
        String line;        
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String hp = "";
        
        while ((line = reader.readLine()) != null) {
            line.trim();
            //leave comments behind
            if (line.indexOf("#") == 0 || line.length() == 0) {
                continue;
            }
            hp = ""; line.trim(); 
            line = trimLeadingChars(line);
            // Lines that do not start with '$tty' after stripping are ignored.
            if (line.startsWith("$tty")) {
                // In the '!ttyS<n>[...]' form, outlets are keyed by the number of the referenced
                // port; for example '$ttyS3 !ttyS1[1,2]' gives devtty 'ttyS3', port '1', and the
                // entries '1.1' and '1.2', both mapped to 'ttyS3'.
                if (line.indexOf("!tty") != -1) {
                    Pattern p = Pattern.compile("\\$ttyS(\\d+)"); 
                    Matcher m = p.matcher(line);
                    String devtty = null;
                    // The device is the first '$ttyS<n>' match without its '$'; if there is no
                    // match, devtty stays null and null is stored as the value.
                    if (m.find()) devtty = new String(m.group(0).substring(1));
                    // The lazy '[\s\S]*?' makes each block end at its first ']'.
                    p = Pattern.compile("!ttyS(\\d+)\\[[\\s\\S]*?\\]");
                    m = p.matcher(line); String tty = null;
                    int ii = 0;
                    while (m.find()) {
                        String stty = new String(m.group());
                        // Takes the first run of digits in the block, which is the number after
                        // '!ttyS'.
                        p = Pattern.compile("(\\d+)");
                        Matcher mm = p.matcher(stty);
                        String ttyPort = null; 
                        if (mm.find()) ttyPort = new String(mm.group(0));
                        p = Pattern.compile("\\[[\\s\\S]*?\\]");
                        mm = p.matcher(stty);
                        List outlets = new ArrayList();
                        while (mm.find()) {
                            String out = new String(mm.group());
                            out = out.substring(1);
                            out = out.substring(0,out.length()-1);
                            // The bracket contents are split on whitespace and then on commas, so
                            // '1, 2 3' gives '1', '2' and '3'.
                            StringTokenizer rt = new StringTokenizer( out );
                            while (rt.hasMoreTokens()) {
                                String outn = rt.nextToken();
                                StringTokenizer st = new StringTokenizer(outn, ",");
                                while (st.hasMoreTokens()) outlets.add(st.nextToken());
                            }

                        }

                        // The marker is set once for each '!ttyS' block found, even if its
                        // brackets list no outlets.
                        resultMap.put(PmdConfigParser.CONFIGURATION_GROUP, "");
                        for (int i = 0; i < outlets.size(); i++) {
                            resultMap.put(ttyPort + "." + (String)outlets.get(i), devtty);
                        }

                    }
                } else {
                    // Without '!tty', the last '$ttyS<n>' on the line is the device and only the
                    // text after it is kept; if nothing matches, i stays 0, so the whole line is
                    // used with devtty null.
                    Pattern p = Pattern.compile("\\$ttyS(\\d+)"); 
                    Matcher m = p.matcher(line);
                    String devtty = null; int i = 0;
                    while (m.find()) {
                        devtty = new String(m.group(0).substring(1));
                        i = m.end();
                    }
                    line = line.substring(i);
                    if (line.indexOf("[") != -1) {
                        // Each 'name[...]' entry maps 'name.outlet' to the device, so '$ttyS5
                        // host[10,11]' gives 'host.10' and 'host.11', both mapped to 'ttyS5'.
                        p = Pattern.compile("(\\w+)\\[[\\s\\S]*?\\]");
                        m = p.matcher(line);
                        List all = new ArrayList(); String pm = null;
                        while (m.find()) {
                            pm = new String(m.group());
                            p = Pattern.compile("\\[[\\s\\S]*?\\]");
                            Matcher mm = p.matcher(pm);
                            List outlets = new ArrayList();
                            while (mm.find()) {
                                String out = new String(mm.group());
                                out = out.substring(1);
                                out = out.substring(0,out.length()-1);
                                StringTokenizer rt = new StringTokenizer( out );
                                while (rt.hasMoreTokens()) {
                                    String outn = rt.nextToken();
                                    StringTokenizer st = new StringTokenizer(outn, ",");
                                    while (st.hasMoreTokens()) outlets.add(st.nextToken());
                                }
                            }
                            resultMap.put(PmdConfigParser.CONFIGURATION_GROUP, "");
                            // Cuts the match at '[' to keep only the name part.
                            pm = pm.substring(0, pm.indexOf('['));
                            for (int ij = 0; ij < outlets.size(); ij++) {
                                resultMap.put(pm + "." + (String)outlets.get(ij), devtty);
                            }
                        }
                    } else {
                        // In the plain list form, each name separated by whitespace or commas maps
                        // directly to the device, so '$ttyS5 pm1,pm2' gives 'pm1' and 'pm2'.
                        StringTokenizer rt = new StringTokenizer( line );
                        while (rt.hasMoreTokens()) {
                            String pline = rt.nextToken();
                            StringTokenizer st = new StringTokenizer(pline, ",");
                            while (st.hasMoreTokens()) {
                                String pm = st.nextToken();
                                resultMap.put(pm, devtty);
                            }
                        }
                        // Set even when the list after the device is empty.
                        resultMap.put(PmdConfigParser.CONFIGURATION_GROUP, "");
                    }
                }
            }
        }
        return resultMap;
    }

    public String trimLeadingChars(String line) {
        // The class '[^\s+]' matches the first character that is neither whitespace nor '+', so
        // leading '+' signs are stripped along with spaces; a line made only of such characters is
        // returned unchanged.
        Pattern p = Pattern.compile("[^\\s+]"); 
        Matcher m = p.matcher(line);
        String rest = null;
        if (m.find()) {
            line = line.substring(m.start());
        } 
        return line;
    }
    
    @Override
    public void merge(AbstractTransferObject toObj, Map to) {
        throw new UnsupportedOperationException("unsupported operation");        
    }

    /**
     * This handler only parses; writing the file back is not supported.
     */
    @Override
    public void fileWriter(OutputStream out, Map parsedMap) throws IOException {
        throw new UnsupportedOperationException("unsupported operation");        
    }    
}
