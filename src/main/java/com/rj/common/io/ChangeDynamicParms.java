/*
 * Rewrites text files in place according to an XML replacement file whose path is the first
 * command-line argument. The constructor parses that file and builds one ReplaceEntry per Entry
 * element. Each entry resolves its file patterns to concrete paths and builds its ReplaceRule list
 * at construction time, so the argument array and OS flag must be set before that loop runs.
 * processAllEntries then walks the entries in document order and applies every rule of an entry to
 * each line of each of its files. expandParams is reached from entries and rules through the
 * inner-class links, and it fills positional arguments and environment variables into paths,
 * search strings and replacement strings.
 */
package com.rj.common.io;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeDynamicParms {

    private String configFile;
    private ArrayList<ReplaceEntry> entries;
    /**
     * Holds the full argv: index 0 is the config path, so %1 (or $1) refers to argv[1] and %0
     * would expand to the config path itself.
     */
    protected String[] arguments;
    /**
     * Chooses the placeholder syntax: %N and %NAME% when true, $N and ${NAME} otherwise.
     */
    private boolean windows;

    public ChangeDynamicParms(String[] argv ) throws Exception {
        // Only the config path is required; an empty argv aborts with the usage text as the
        // exception message.
        if (argv.length < 1) {
            throw new Exception( usageText() );
        }

        // The OS test is a case-insensitive substring search for "windows" in os.name.
        String strOS=(String)System.getProperties().get("os.name");strOS=strOS.toLowerCase();
        if (strOS.indexOf("windows") != -1)
            windows = true;
        else 
        	windows = false;
        
        // These fields are set before parsing because the ReplaceEntry constructors below call
        // expandParams, which reads arguments and windows.
        arguments = argv;
        configFile = arguments[0];

        if (!(new File(configFile)).exists())
            throw new Exception("Replacement configuration file does not exist");

        entries = new ArrayList<ReplaceEntry>();
        Document doc = null;

        try {
            FileInputStream stream = new FileInputStream(configFile);
            doc = new Document(stream);
        }
        catch (Exception ex) {
        	// A parse failure is printed and then rethrown with the parser's message appended.
        	String errText="Failed to parse Replacement File." + ex.getMessage();
        	System.out.println(errText);
            throw new Exception(errText);
        }

        ArrayList<XmlElement> e = doc.findElements("Entry");
        for (int i = 0; i < e.size(); i++) {
        	// The loop index becomes the entry number shown in that entry's log messages.
        	ReplaceEntry entry = new ReplaceEntry(e.get(i).toDocument(doc), i);
        	entries.add(entry);
        }
    }

    /**
     * Entries run in configuration order, so a file listed in two entries is seen by the later
     * entry with the earlier entry's changes already applied.
     */
    public void processAllEntries() {
    	for (ReplaceEntry entry : entries) {
    		entry.processFiles();
    	}
    }
    
    // Replaces positional parameters (%N or $N) with the arguments, then environment variables
    public String expandParams(String s) {
        String expanded=s;
    	String regex = "%";
        if (!windows)
        	regex = "$";

        // The positional pass comes first: the pattern is the marker followed by digits, for
        // example %12.
        Pattern pattern = Pattern.compile("\\"+regex+"\\d+");
        Matcher matcher = pattern.matcher(expanded);
        HashMap<String, String> allMatches = new HashMap<String, String>();
        while (matcher.find()) {
            String parm = matcher.group();
            
            try {
	            // The marker is stripped to get the index, and an index past the end of argv
	            // leaves the token as written. For example, with argv {conf, x} the text "%1 %5"
	            // becomes "x %5".
	            int i = Integer.parseInt(parm.replace(regex,""));
	            if (arguments.length > i) 
	            	allMatches.put(parm,arguments[i]);
            } catch(Exception e) {}
        }
        ArrayList<String> tokens = new ArrayList<String>(allMatches.keySet());
        // Tokens are replaced longest first, so %12 is handled before %1; otherwise replacing %1
        // inside %12 would leave argv[1] followed by a stray "2".
        Collections.sort(tokens, new Comparator<String>() {
            public int compare(String a, String b) { return b.length() - a.length(); }
        });
        for (String match : tokens) {
        	expanded = expanded.replace(match, allMatches.get(match));
        }

        // The second pass scans the already-substituted text for %NAME% on Windows or ${NAME}
        // elsewhere. Lazy matching pairs each opening marker with the nearest closing one.
        allMatches = new HashMap<String, String>();
    	regex = "\\%.*?\\%";
        if (!windows)
        	regex = "\\$\\{.*?\\}";
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(expanded);
        while (matcher.find()) {
        	String envV = matcher.group();
        	String value = null;
            if ( windows ) {
            	value = System.getenv(envV.replace("%", ""));
            } else {
            	value = System.getenv(envV.replace("${", "").replace("}", ""));
            }
            // Undefined variables stay in the text exactly as written.
            if (value != null) {
            	allMatches.put(envV,value );
            }
        }
        for (String match : allMatches.keySet()) {
        	expanded = expanded.replace(match, allMatches.get(match));
        }
        
        return expanded;
	}
    
    /**
     * Errors are only printed here; no non-zero exit status is set.
     */
    public static void main(String[] args) {
        try {
        	ChangeDynamicParms changer = new ChangeDynamicParms(args);
        	changer.processAllEntries();
        } catch(Exception e) {
        	System.out.println(e.getMessage());
        }
    }
    
    /**
     * Represents one Entry element: the resolved file list plus the ordered rules applied to it.
     * It is an inner class so it can call the enclosing instance's expandParams.
     */
    public class ReplaceEntry {
        private ArrayList<String> files;
        private ArrayList<ReplaceRule> replaceRules;
        private int index;

        public ReplaceEntry(Document doc,int n) {
            files = new ArrayList<String>();
            replaceRules = new ArrayList<ReplaceRule>();
            index = n;
            collectFiles(doc);
            collectReplacements(doc);
        }

        /**
         * Each ProcessFile text is expanded, stripped of double quotes and globbed through
         * FileUtils.listPaths. Any match found in the IgnoreFile set is dropped. Both sets are
         * absolute paths from listPaths, so exclusion works by exact string equality, and a file
         * matched by two patterns is added, and later processed, twice.
         */
        public void collectFiles(Document doc) {
            ArrayList<XmlElement> e = doc.findElements("ProcessFile");
            HashSet<String> ignoredFiles = collectIgnoredFiles(doc);
            if (e.size() > 0) {
                for (XmlElement xe : e) {
                    String entry = xe.getText();
                    String[] ls = FileUtils.listPaths(expandParams(entry).replaceAll("\"", ""));
                    for (String match : ls) {
                    	if ( !ignoredFiles.contains(match ) )
                    		files.add(match);
                    }
                }
            }
            else {
                // When there is no ProcessFile element the file list stays empty, so processFiles
                // does nothing for this entry.
                System.out.println("Entry #" + index + "ignored." +
                "Files not specified");
            }
        }

        /**
         * Rules keep their document order, which is the order in which they are applied to each
         * line.
         */
        public void collectReplacements(Document doc) {
            ArrayList<XmlElement> e = doc.findElements("Replacement");
            for (XmlElement xe : e) {
                ReplaceRule rule = new ReplaceRule(xe.toDocument(doc));                
                replaceRules.add(rule);
            }
        }
        
        /**
         * Ignore patterns use the same expansion, quote stripping and globbing as collectFiles; a
         * pattern that matches nothing excludes nothing.
         */
        public HashSet collectIgnoredFiles(Document doc) {
        	HashSet<String> ignoredFiles = new HashSet<String>();
            ArrayList<XmlElement> e = doc.findElements("IgnoreFile");
                for (XmlElement xe : e) {
                    String entry = xe.getText();
                    String[] ls = FileUtils.listPaths(expandParams(entry).replaceAll("\"", ""));
                    for (String match : ls) {
                    	ignoredFiles.add(match);
                    }
                }
            return ignoredFiles;
        }

        /**
         * Each file is streamed line by line into path.tmp; afterwards the original is deleted and
         * the temp file is renamed over it.
         */
        public void processFiles()
        {
            for (String path : files) {
                BufferedReader reader = null;
                BufferedWriter writer = null;
                File out = new File(path + ".tmp");
                try {
                    System.out.println("Proccess file " +
                        "\"" + path + "\"");

                    File in = new File(path);
                    out.createNewFile();
                    reader =
                        new BufferedReader(new FileReader(in));
                    writer =
                        new BufferedWriter(new FileWriter(out));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        for (ReplaceRule rule : replaceRules) {
                            // Rules chain, so each one sees the previous rule's output: with rules
                            // a→b then b→c, a line "a" ends up as "c".
                            line = rule.replaceIn(line);
                        }
                        writer.write(line);
                        // readLine strips terminators, so every written line ends with the
                        // platform separator, including a last line that had none in the input.
                        writer.newLine();
                    }
                    reader.close();
                    writer.close();

                    // This point is reached only after both streams closed without error, so the
                    // original is replaced only once the whole rewritten file exists.
                    in.delete();
                    out.renameTo(new File(path));    
                }
                catch (Exception ex) {
                    // On failure both streams are closed and the temp file is removed; the
                    // original is untouched unless the failure happened after its deletion.
                    System.out.println("Failed to proccess file " + "\"" + path +"\"" + ex.getMessage());
                    closeQuietly(reader);
                    closeQuietly(writer);
                    out.delete();
                }
            }         
        }

        private void closeQuietly(Closeable c) {
            if (c == null)
                return;
            try {
                c.close();
            } catch (Exception ex) {}
        }

        /**
         * Holds one literal search/replace pair from a Replacement element. Both strings are
         * expanded once, when the rule is built, not for every line.
         */
        public class ReplaceRule {
            protected String search;
            protected String replacement;
            protected boolean doubleBackslash = false;
            protected boolean removeQuotes = false;

            public ReplaceRule(Document doc) {
                HashMap<String,String> opts = doc.getValues();

                if (opts.containsKey("Replace")) {
                    search = opts.get("Replace");
                    search = expandParams(search);
                }
                if (opts.containsKey("ReplaceWith")) {
                    replacement = opts.get("ReplaceWith");
                    replacement = expandParams(replacement);
                }
                if ( opts.containsKey("DoubleBackSlashInReplaceString") ) {
                    try {
                        // parseBoolean yields false for anything except "true" in any letter case.
                        // When the flag is true, each backslash in the replacement is doubled, so
                        // C:\dir becomes C:\\dir.
                        doubleBackslash = Boolean.parseBoolean(opts.get("DoubleBackSlashInReplaceString"));
                        if (doubleBackslash) 
                        	replacement = replacement.replaceAll("\\\\", "\\\\\\\\");
                    }
                    catch (Exception ex) {}
                }
                if ( opts.containsKey("RemoveQuotesFromParam") ) {
                    try {
                        removeQuotes = Boolean.parseBoolean( opts.get("RemoveQuotesFromParam") );
                        if (removeQuotes) {
                        	// Quotes are removed after expansion, so quotes that came from
                        	// arguments or environment values are removed as well.
                        	search = search.replaceAll("\"", "");
                        	replacement = replacement.replaceAll("\"", "");
                        }
                    }
                    catch (Exception ex) {}
                }
            }

            public String replaceIn(String s) {
                // A rule missing either string leaves lines unchanged. String.replace is literal,
                // so regex characters in the search text need no escaping.
                if ( search != null && replacement != null)
                    s = s.replace(search, replacement);
                return s;
            }
        }
    
    }

    /**
     * Builds the help text that the constructor throws when no arguments are given.
     */
    public String usageText() { 
    	String helpText=""+
"This utility replaces strings in ASCII files with specified strings recieved from a conf file"+
"\n"+
"Usage:"+
"\n"+
"\tChangeDynamicParms ReplacementFile LogFile [%1] [%2] [%3] ...\n"+
"\n"+
"\t\t ReplacementFile   - File which contains replacement information (see example below)\n"+
"\t\t LogFile           - File to write the log to\n"+
"\t\t [%1] [%2] [%3] ...- Execution paramaters.In unix $1 $2 $3 ";                        
   
   helpText+="\t\t Example of replacement file:\n"+
	"\t\t ==========================\n"+
"\t\t<ChangeDynamicParms>"+"\n"+
"\t\t\t<Entry>"+"\n"+
"\t\t\t\t<!--Enviroment Variables may be used -->"+"\n"+
"\t\t\t\t<!--Windows - %ProgramFiles%  -->"+"\n"+
"\t\t\t\t<!--Unix - ${MACHTYPE}  -->"+"\n"+
"\t\t\t\t<ProcessFile>%ProgramFiles%\\%1\\test.txt </ProcessFile>"+"\n"+
"\t\t\t\t<ProcessFile>a.txt </ProcessFile>"+"\n"+
"\t\t\t\t<ProcessFile>b.txt </ProcessFile>"+"\n"+
"\t\t\t\t<Replacement>"+"\n"+
"\t\t\t\t\t<Replace>%2\test</Replace>"+"\n"+
"\t\t\t\t\t<ReplaceWith>%APPDATA%</ReplaceWith>"+"\n"+
"\t\t\t\t\t<DoubleBackSlashInReplaceString>true</DoubleBackSlashInReplaceString>"+"\n"+
"\t\t\t\t\t<RemoveQuotesFromParam>true</RemoveQuotesFromParam>"+"\n"+
"\t\t\t\t</Replacement>"+"\n"+
"\t\t\t\t<Replacement>"+"\n"+
"\t\t\t\t\t<Replace>123</Replace>"+"\n"+
"\t\t\t\t\t<ReplaceWith>%2 bla bla</ReplaceWith>"+"\n"+
"\t\t\t\t</Replacement>"+"\n"+
"\t\t\t</Entry>"+"\n"+
"\t\t</ChangeDynamicParms>"+"\n";		
		return helpText;
	}
}
