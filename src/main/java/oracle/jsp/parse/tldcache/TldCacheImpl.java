package oracle.jsp.parse.tldcache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagInfo;

import oracle.classloader.MetaInfResourceCollector;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.Resource;
import oracle.jsp.logger.JspMessages;
import oracle.jsp.parse.CachedConfigEntry;
import oracle.jsp.parse.CachedConfigTable;
import oracle.jsp.parse.JspParseState;
import oracle.jsp.parse.OracleTagLibraryInfo;
import oracle.jsp.parse.StandardTagLibIncludedException;

public abstract class TldCacheImpl implements TldCache {

    /**
     * Action codes are set by compareTimestamps (or to INSERT when resources are known to be new)
     * and are read by updateCache. UNKNOWN stays on resources that have not been compared.
     */
    public final static int UNKNOWN_ACTION = 0;
    public final static int INSERT_ACTION = 1;
    public final static int UPDATE_ACTION = 2;
    public final static int DELETE_ACTION = 3;
    public final static int COPY_ACTION = 4;
    // Search level options for tld lookup
    public static final int TLD_CACHE_LEVEL_ON = 1;
    public static final int TLD_CACHE_LEVEL_STANDARD = 2;
    public static final int TLD_CACHE_LEVEL_RESOURCE = 3;
    public static final int TLD_CACHE_LEVEL_OFF = 4;
    // Include annotation processing option
    public static final int TLD_CACHE_LEVEL_ON_WITH_ANNOTATIONS = -1;
    /**
     * The annotation variants are the negatives of the matching levels 1 to 3.
     */
    public static final int TLD_CACHE_LEVEL_STANDARD_WITH_ANNOTATIONS = -2;
    public static final int TLD_CACHE_LEVEL_RESOURCE_WITH_ANNOTATIONS = -3;
    protected ArrayList currentResources = new ArrayList();
    // Contains existing entries
    protected Hashtable existingResources = new Hashtable();
    // Contains named entries
    protected Hashtable uriTable = new Hashtable();
    protected String cacheName;
    protected String cacheDirectory;
    protected JspParseState st;
    // If tld has been updated or not
    protected static boolean udpated = false;
    // If representing global cache
    protected boolean uriRequired;
    // Search level
    protected int searchLevel;
    // If container taglibs should be used
    protected boolean useContainerTaglibs = true;
    // Flag to indiciate JspCachedConfigTable needs to be reloaded
    protected boolean reloadCachedConfigTable = false;
    // Debug flag
    public static boolean debug = false;
    // Cached map of all tag classnames
    // (or null if tlds don't exist)
    private Map allTagClasses = null;
    // If set, the tld timestamp is passed along when caching config objects
    protected static boolean usingClassLoader = false;

    /**
     * Determine if the cache exists
     * 
     * @return boolean - true if the cache exists, false if it does not exist
     */
    @Override
    public boolean isCachePresent() {
        File f = new File(getCacheLocation());
        return f.exists();
    }

    /**
     * Initiates the caches. 1) Initialize st so access to classloader is available.
     * 2) getCurrentResources()
     * 
     * @throws IOException 
     */
    @Override
    public void initCache(String realPath, ClassLoader loader, int verbosity) throws IOException {

        // Enable debug for verbose log levels
        if (verbosity > 4) {
            // debug is static, so this turns on debug output for every cache instance. Nothing in
            // this class sets it back to false.
            debug = true;
        }

        TldUtil tu = new TldUtil();
        // st must be set before getCurrentResources, because every TldResourceImpl built there is
        // given st.
        st = tu.initJspParseState(realPath, loader);

        if (this instanceof GlobalTldCacheImpl)
            uriRequired = true;

        getCurrentResources(loader);

        JspMessages.fineInitializingTldCacheDone();

    }

    @Override
    public List getTldListeners() throws IOException {

        // Initialize listeners
        readPersistedCache(false, cacheDirectory);

        List listeners = new ArrayList();
        // Only an application cache returns listeners. A global cache returns an empty list.
        if (this instanceof ApplicationTldCacheImpl) {
            GlobalTldCacheImpl gtci = getGlobalTldCacheImpl();
            // The global listeners table is filled first, and application listeners are then added
            // into that same table, so the result holds both.
            Hashtable globalListeners = (gtci == null) ? null : getListeners(gtci.existingResources, null);
            Hashtable appListeners = getListeners(this.existingResources, globalListeners);
            for (Enumeration enumerator = appListeners.keys(); enumerator.hasMoreElements();) {
                listeners.add((String)enumerator.nextElement());
            }
            JspMessages.fineListenerSize(String.valueOf(listeners.size()));
        }
        return listeners;
    }

    @Override
    public boolean getReloadNeeded() {
        return this.reloadCachedConfigTable;
    }

    @Override
    public void setReloadNeeded(boolean val) {
        this.reloadCachedConfigTable = val;
    }

    @Override
    public Object loadAllTlds(Object table, JspParseState st) throws IOException {
        // load global tlds before application tlds, so local
        // trumps global
        if (!(this instanceof GlobalTldCacheImpl)) {
            GlobalTldCacheImpl gtci = getGlobalTldCacheImpl();
            if (gtci != null) {
                JspMessages.fineReadingTldCache("global");
                gtci.readPersistedCache(true, gtci.cacheDirectory);
                if (table instanceof CachedConfigTable)
                    table = loadFromExistingResources((CachedConfigTable)table, gtci.existingResources, true, st, false);
            }
            JspMessages.fineReadingTldCache("application");
            readPersistedCache(true, cacheDirectory);
            // Tag class names are collected only from application entries, not from the global
            // cache.
            if (table instanceof CachedConfigTable)
                table = loadFromExistingResources((CachedConfigTable)table, this.existingResources, false, st, true);
            else
                table = loadTagClassNamesFromExistingResources((Map)table, this.existingResources, false, st, false);
        }
        return table;
    }

    @Override
    public boolean getDebug() {
        return debug;
    }

    protected abstract void getCurrentResources(ClassLoader loader) throws IOException;

    /**
     * Populate the ArrayList currentResources with the tld resources found by the given
     * policy class loader.
     * 
     * @param loader - the class loader providing the resources visible to the web application
     * @param level - "Application", "Global" or "System". Only "Application" is processed
     * @param knownInsert - if true, the resources are marked for insertion
     */
    protected void getCurrentResources(ClassLoader loader, String level, boolean knownInsert) {
        if (level.equals("Application")) {
            // from here on in we expect only oracle classloader
            MetaInfResourceCollector c = new MetaInfResourceCollector(".tld");
            // The loader must be a PolicyClassLoader. Any other loader makes this cast throw
            // ClassCastException.
            c.visitApplicationAndGlobalLoadersInSearchOrder((PolicyClassLoader)loader);
            List<Resource> tldsInOneJar = new ArrayList<Resource>();
            String tldFileName = null;
            String previousJarNameWithPath = null;
            String jarNameWithPath = null;
            long ts = 0;
            boolean direct = false;
            URL newURL = null;
            Resource saveR = null;
            for (Resource r : c) {
                saveR = r;
                jarNameWithPath = r.getCodeSource().getFile().getAbsolutePath();
                // check if it is a directory
                File tmp = new File(jarNameWithPath);
                //check if it is a jar file
                if (!(jarNameWithPath.endsWith(".jar") || jarNameWithPath.endsWith(".JAR")) || tmp.isDirectory()) {
                    continue;
                }
                if((previousJarNameWithPath != null) && (previousJarNameWithPath != jarNameWithPath)) {
                    try {
                        newURL =  new URL("file:" + previousJarNameWithPath);
                    } catch (MalformedURLException m) {
                        JspMessages.logInternalError("A MalformedURLException occurred while processing resources provided by the policy class loader.", m);
                        return;
                    }

                    // create a TldResourceImpl object for the previous jar and start a new list
                    currentResources.add(new TldResourceImpl(knownInsert ? INSERT_ACTION : UNKNOWN_ACTION, newURL, tldsInOneJar, ts, st));
                    tldsInOneJar = new ArrayList<Resource>();
                }
                tldFileName = r.getResourcePath();
                // ts is set only after the flush above, so the flush uses the timestamp of the
                // last resource of the previous jar.
                ts = r.getCodeSource().getLastModifiedTime();
                direct = !r.getLoader().getScope().isApplication();
                tldsInOneJar.add(r);
                previousJarNameWithPath = jarNameWithPath;
            }
                
            // saveR is null only when the collector yielded no resources. In every other case the
            // list collected for the last path is flushed below.
            if(saveR == null) {
                return;
            }

            try {
                newURL = new URL("file:" + jarNameWithPath);
            } catch (MalformedURLException m) {
                JspMessages.logInternalError("A MalformedURLException occurred while processing resources provided by the policy class loader.", m);
                return;
            }
            // create a TldResourceImpl object for the last jar
            currentResources.add(new TldResourceImpl(knownInsert ? INSERT_ACTION : UNKNOWN_ACTION, newURL, tldsInOneJar, ts, st));
            return;
        }
    }

    /**
     * Check if the cache needs to be refreshed. If so, refresh it.
     * 
     * @throws IOException if an error encountered
     * @throws MalformedURLException if a good URL can not be constructed
     * @return boolean - true if update performed, false if no update
     */
    protected boolean refreshCache() throws IOException, MalformedURLException {
        // With no cache file present nothing is refreshed here, and the method returns false.
        if (!isCachePresent())
            return false;

        if (needsUpdate()) {
            // The flag is set before the update so callers know the config table must be reloaded.
            reloadCachedConfigTable = true;
            updateCache(false);
            JspMessages.fineUpdatingTldCacheDone();
            return true;
        }
        return false;
    }

    /**
     * Determines if an update is needed to the cache.
     * 
     * @throws IOException if problems reading the cache. 
     * @throws MalformedURLException is a MalformedURL is encountered
     * @return - ture if an update is needed, false if the cache is good
     */
    protected boolean needsUpdate() throws IOException, MalformedURLException {

        readPersistedCache(false, null);
        return compareTimestamps();
    }

    protected void readPersistedCache(boolean loadDom, String cacheDirectory) throws IOException {
        // Both tables are cleared first so that re-reading the file replaces the earlier contents
        // instead of adding to them.
        this.existingResources.clear();
        this.uriTable.clear();
        List<String> al = loadCache();

        TldResourceImpl tr = null;
        StringTokenizer strTok = null;
        // Flag to determine if current entry is for an unjarred tld
        boolean lookingForUnjarredTldEntry = false;

        for (int i = 0; i < al.size(); i++) {
            // if line starts with file, and not in an unjarred tld entry, then it is a new tld entry (or else it is a jar file)
            if (al.get(i).startsWith("file:") && !lookingForUnjarredTldEntry) {

                strTok = new StringTokenizer(al.get(i), "^");
                // Create a TldResoruceImpl OBJECT from the String.
                tr = new TldResourceImpl(strTok);

                // Add the TldResrouceImpl entry (which includes its cachedTld list entries)
                // to the hash table of persisted (exisitng) files
                this.existingResources.put(tr.url.toString(), tr);

                // If it's an unjarred tld or otld, update flag to indicate that the following line(s) hold tld data
                // NOTE: We always expect only one tld to be recorded for an unjarred tld
                if ((tr.url.toString().endsWith(".tld") || tr.url.toString().endsWith(".TLD") || (tr.url.toString().endsWith(".otld")))) {
                    // if the hasTld flag in the string tokenizer is false then the current file does not contain Taglib descriptor
                    if (tr.hasTlds.equals("false"))
                        lookingForUnjarredTldEntry = false;
                    else
                        lookingForUnjarredTldEntry = true;
                } else {
                    lookingForUnjarredTldEntry = false;
                }
                // else, if line is a continuation of an unjarred tld entry, then just add the tld data to 
                // the existing TldResourceImpl entry (which includes a cachedTldList with one entry)
            } else if (al.get(i).startsWith("file:") && lookingForUnjarredTldEntry && tr != null) {

                strTok = new StringTokenizer(al.get(i), "^");
                try {
                    tr.loadTldLine(strTok, loadDom, cacheDirectory, st, uriTable);
                } catch (IOException io) {
                    // read until next tld entry
                    lookingForUnjarredTldEntry = false;
                    continue;
                }
                this.existingResources.put(tr.url.toString(), tr);
                lookingForUnjarredTldEntry = false;
            }

            // else if there is a line for a tld entry in a jar file (could be a continuation of the current 
            // TldResourceImpl entry and associated cachedTld list, or could be the start of a new TldResourceImpl entry but
            // since we're saving everything in one TldResourceImpl object, we know that either way we can add the new 
            // tld data to the current TldResourceImpl entry
            if (al.get(i).startsWith("jar:file:") && tr.hasTlds.equals("true")) {

                strTok = new StringTokenizer(al.get(i), "^");
                if (tr != null) {
                    try {
                        tr.loadTldLine(strTok, loadDom, cacheDirectory, st, uriTable);
                    } catch (IOException io) {
                        // read until next tld entry
                        lookingForUnjarredTldEntry = false;
                        continue;
                    }
                    this.existingResources.put(tr.url.toString(), tr);
                }
            }
        } // end for all lines in context file
    }

    /**
     * Compare the time stamps between the current resources and the existing resources, and 
     * save the 'action code' (insert, copy, delete, update, or unknown) for each TldResourceImpl 
     * object in the current resources list.
     * 
     * @throws IOException if errors occur while reading WEB-INF
     * @return boolean - true if update needs to be performed, false if not
     */
    protected boolean compareTimestamps() throws IOException {

        boolean needsUpdate = false;
        String existingTimestamp = null;
        String currentUrl = null;
        String currentTimestamp = null;
        TldResourceImpl curFile = null;

        for (int i = 0; i < this.currentResources.size(); i++) {

            curFile = (TldResourceImpl)this.currentResources.get(i);
            currentUrl = curFile.url.toString();

            // Compare time stamps of current tlds with time stamps of
            // existing tlds
            if (this.existingResources.containsKey(currentUrl)) {
                TldResourceImpl tr = (TldResourceImpl)this.existingResources.get(currentUrl);
                existingTimestamp = tr.timestamp;
                currentTimestamp = curFile.timestamp;
                // Timestamps are compared as strings. Any difference, older or newer, marks the
                // resource for UPDATE and not for a rebuild from scratch.
                if (!existingTimestamp.equals(currentTimestamp)) {
                    needsUpdate = true;
                    curFile.action = UPDATE_ACTION;
                } else {
                    curFile.action = COPY_ACTION;
                }
            } else {
                // A resource with no persisted entry is new and must be built.
                curFile.action = INSERT_ACTION;
                needsUpdate = true;
            }
        } // for each currentResource entry

        // Look for tlds that were persisted from the last time
        // which are not in the current resource list
        // and therefore have been deleted.
        if (findDeletes()) {
            needsUpdate = true;
        }

        return needsUpdate;
    }

    /**
     * Find persisted resources whose files no longer exist and delete their parsed forms.
     * 
     * @throws IOException if errors occur
     * @return - boolean - true if deletes were found, false otherwise
     */
    protected boolean findDeletes() throws IOException {
        boolean foundDeletedResource = false;
        String prefix = "file:";
        String existingName;
        String existingUrl;
        TldResourceImpl tri;

        for (Enumeration enumerator = this.existingResources.keys(); enumerator.hasMoreElements();) {
            existingUrl = (String)enumerator.nextElement();
            // Every key comes from a line starting with "file:", so cutting the prefix leaves a
            // file path. Example: "file:/a/x.jar" gives "/a/x.jar".
            existingName = existingUrl.substring(prefix.length(), existingUrl.length());
            File f = new File(existingName);
            // Only the parsed forms are deleted here. The entry itself drops out when storeCache
            // rewrites the file from currentResources.
            if (!f.exists()) {
                tri = (TldResourceImpl)this.existingResources.get(existingUrl);

                for (int i = 0; i < tri.cachedTldList.size(); i++) {
                    CachedTldImpl cti = (CachedTldImpl)tri.cachedTldList.get(i);
                    String name = TldUtil.generateParsedFormName(cti.url, cacheDirectory, st);
                    File parsedForm = new File(name);
                    if (parsedForm.exists()) {
                        parsedForm.delete();
                    }
                }

                foundDeletedResource = true;
            }
        }
        return foundDeletedResource;
    }

    /**
     * Apply updates to cache as determined by the previous call to compareTimestamps.
     * @param newCache boolean flag if this is a new tld cache
     * @throws IOException if the applying the cache fails
     */
    protected void updateCache(boolean newCache) throws IOException {
        // Inserts run first. A new cache has only INSERT entries, so copies and updates are
        // skipped for it.
        applyInserts();
        if (!newCache) {
            applyCopies();
            applyUpdates();
        }
        // The whole file is rewritten from currentResources. Entries that no branch above changed
        // are written as they stand.
        storeCache();
    }

    /**
     * Process INSERTS on the current resources.
     * 
     * @throws IOException if errors building tld optimizations
     */
    protected void applyInserts() throws IOException {

        Vector excludeJars = null; // vector containing tld jars which are excluded because they are standard tld libraries

        // Apply all the inserts
        for (int i = 0; i < this.currentResources.size(); i++) {
            if (((TldResourceImpl)this.currentResources.get(i)).action == INSERT_ACTION) {
                JspMessages.fineInsertingURL(((TldResourceImpl)this.currentResources.get(i)).url.toString());
                try {
                    ((TldResourceImpl)this.currentResources.get(i)).buildTlds(this.cacheDirectory, this.uriTable, this.uriRequired, this.debug);
                } catch (StandardTagLibIncludedException se) {
                    // this exception means that the jar contained some standard tld libraries 
                    // put it in the exclude list and continue without caching the tlds.

                    if (excludeJars == null) {
                        excludeJars = new Vector();
                    }
                    excludeJars.addElement(this.currentResources.get(i));
                }
            }
        }

        // remove the excluded jars
        if (excludeJars != null) {
            // The excluded jars are removed only after the loop so the indices stay valid during
            // it. Removed jars are not written by storeCache.
            currentResources.removeAll(excludeJars);
        }
    }

    /**
     * Process COPIES on the current resources.
     */
    protected void applyCopies() throws IOException {
        int siz = this.currentResources.size();

        for (int i = 0; i < siz; i++) {

            if (((TldResourceImpl)this.currentResources.get(i)).action == COPY_ACTION) {
                String url = ((TldResourceImpl)this.currentResources.get(i)).url.toString();
                if (this.existingResources.containsKey(url)) {
                    // The resource is replaced in place by its persisted object, so the tld data
                    // built earlier is kept without a rebuild. Removing and then adding at i keeps
                    // the list size, so siz stays valid.
                    this.currentResources.remove(i);
                    this.currentResources.add(i, this.existingResources.get(url));
                } else {
                    JspMessages.warningBadTldCacheKey(url.toString());
                }
            }
        }
    }

    /**
     * Process UPDATES on the current resources.
     * 
     * @throws IOException if errors building tld optimizations
     */
    protected void applyUpdates() throws IOException {
        // Apply all the updates
        for (int i = 0; i < this.currentResources.size(); i++) {

            if (((TldResourceImpl)this.currentResources.get(i)).action == UPDATE_ACTION) {
                JspMessages.fineUpdatingURL(((TldResourceImpl)this.currentResources.get(i)).url.toString());
                ((TldResourceImpl)this.currentResources.get(i)).buildTlds(this.cacheDirectory, this.uriTable, this.uriRequired, this.debug);
            }
        }
    }

    /**
     * Get the location of the persisted cache file.
     * 
     * @return String - the cache directory followed by the cache name
     * 
     */
    protected String getCacheLocation() {

        // This is plain concatenation, so cacheDirectory must end with a separator. Example: "/d/"
        // + "c" gives "/d/c".
        return this.cacheDirectory + this.cacheName;
    }

    /**
     * Saves the tlds in the currentResources array into a cache persisted between restarts.
     * 
     * @throws IOException if there is an error storing the cache
     */
    private void storeCache() throws IOException {

        // The cache file is overwritten, not appended to.
        PrintWriter pw = new PrintWriter(new FileOutputStream(new File(getCacheLocation())));
        for (int i = 0; i < this.currentResources.size(); i++) {
            ((TldResourceImpl)this.currentResources.get(i)).format(pw);
        }
        pw.close();
        JspMessages.fineWritingTldCacheDone();
        JspMessages.finePersistingTldCacheDone();

    }

    /**
     * Loads a cache.
     * 
     * @throws IOException if the cache is unable to be loaded 
     * @return- List The List of lines for the cache configuration file
     */

    private List<String> loadCache() throws IOException {
        List<String> result = new ArrayList<String>();

        LineNumberReader lr = new LineNumberReader(new FileReader(new File(getCacheLocation())));
        try {
            for (String buf = lr.readLine(); buf != null; buf = lr.readLine()) {
                result.add(buf);
            }
        } finally {
            lr.close();
        }
        return result;
    }

    protected void buildTagClassMap(JspParseState st) throws IOException {
        if (allTagClasses == null)
            allTagClasses = new HashMap();
        // Passing a Map, not a CachedConfigTable, makes loadAllTlds collect tag class names.
        allTagClasses = (Map)loadAllTlds(allTagClasses, st);
    }

    private CachedConfigTable loadFromExistingResources(CachedConfigTable cachedConfigTable, Hashtable existingResources, boolean direct,
            JspParseState st, boolean reportDuplicates) {

        TldResourceImpl tri;
        CachedTldImpl cti;
        String temp;
        String name;
        OracleTagLibraryInfo tlib;

        /*
           Loop through each TldResourceImpl entry in existing resources hash table.
           Each entry may have several corresponding CachedTldImpl entries in its cachedTldList ArrayList.
        */
        for (Enumeration enumerator = existingResources.keys(); enumerator.hasMoreElements();) {
            tri = (TldResourceImpl)existingResources.get(enumerator.nextElement());
            for (int i = 0; i < tri.cachedTldList.size(); i++) {
                String location = null;
                try {
                    cti = (CachedTldImpl)tri.cachedTldList.get(i);
                    tlib = cti.tlibInfo;

                    JspMessages.fineURLForEntry(cti.url.toString());

                    temp = cti.url.toString();

                    String temp1 = null;

                    // not direct and not outside of the war
                    if (!direct && !tri.outSideOfWar) {
                        //direct is false , means the tlds are inside a jar that is inside the war.
                        // if temp contains the /WEB-INF/ webDir, then keep only that part
                        if (temp.indexOf("/WEB-INF/") != -1) {
                            // Example: "jar:file:/app/WEB-INF/lib/x.jar!/META-INF/a.tld" gives
                            // "/WEB-INF/lib/x.jar". The part from the last "/WEB-INF/" up to the
                            // last "!" is kept, or up to the end when there is no "!".
                            temp1 = temp.substring(temp.lastIndexOf("/WEB-INF/"), temp.lastIndexOf("!") == -1 ? temp.length() : temp.lastIndexOf("!"));
                        } else {
                            // Make the path relative to the repository root
                            String repRoot = st.parms.resourceProvider.getRepositoryRoot();
                            repRoot = repRoot.replace('\\', '/');
                            // Example: with repRoot "/r/", "jar:file:/r/lib/x.jar!/a.tld" gives
                            // "/lib/x.jar". The path after the root and before the last "!" gets a
                            // leading "/". Backslashes in the root are turned into "/" first so
                            // that it can match the URL form.
                            temp1 =
                                    "/" + temp.substring(temp.lastIndexOf(repRoot) + repRoot.length(), temp.lastIndexOf("!") == -1 ? temp.length()
                                            : temp.lastIndexOf("!"));
                        }
                        // set the jar name in taglib info object
                        if (temp1 != null && temp1.endsWith(".jar")) {
                            File tmp = new File(temp1);
                            if (!tmp.isDirectory()) {
                                tlib.setJarName(temp1);
                            }
                        }

                        // if a uriElement is specified, also register the tld under its uri
                        if (cti.uriElement != null && !cti.uriElement.equals("null")) {
                            name = cti.uriElement;
                            location = temp1;
                            // An .otld taglib is registered under its uri plus "_oracle", so it
                            // does not take the key of a .tld that declares the same uri.
                            if (temp.endsWith(".otld"))
                                name += "_oracle";

                            // Check and log warning if duplicate
                            if (reportDuplicates && getDebug()) {
                                CachedConfigEntry cachedEntry = cachedConfigTable.getCachedConfigEntry(name, tlib.getClass(), st);
                                if (cachedEntry != null) {
                                    JspMessages.warningDuplicateURI(cti.uriElement, cti.url.toString(), cachedEntry.overridingLocation);
                                }
                            }

                            JspMessages.fineLoadingIndirectTld(name, location);
                            // When usingClassLoader is set, the tld timestamp is stored with the
                            // config object.
                            if (usingClassLoader) {
                                cachedConfigTable.setConfigObject(name, tlib, location, direct, st, new Long(cti.timestamp));
                            } else {
                                cachedConfigTable.setConfigObject(name, tlib, location, direct, st);
                            }
                        }
                        // An indirect tld is also registered under its own jar path, with no
                        // location. This happens whether or not a uri was declared.
                        name = temp1;
                        location = null;

                        JspMessages.fineLoadingTldFile(name, location);
                        if (usingClassLoader) {
                            cachedConfigTable.setConfigObject(name, tlib, location, direct, st, new Long(cti.timestamp));
                        } else {
                            cachedConfigTable.setConfigObject(name, tlib, location, direct, st);
                        }

                    } else if (cti.uriElement != null && !cti.uriElement.equals("null")) {
                        // direct, or outside of the war
                        //if uriElement is not specified , ignore the tld
                        name = cti.uriElement;
                        //get the jar file absolute name
                        location = temp.lastIndexOf("!") == -1 ? temp.substring(temp.indexOf("file:") + "file:".length())
                                : temp.substring(temp.indexOf("jar:file:") + "jar:file:".length(), temp.lastIndexOf("!"));
                        JspMessages.fineLoadingDirectTld(name, location);

                        if (tlib != null) {
                            if (usingClassLoader) {
                                cachedConfigTable.setConfigObject(name, tlib, location, true, st, new Long(cti.timestamp));
                            } else {
                                cachedConfigTable.setConfigObject(name, tlib, location, true, st);
                            }
                        }
                    }

                } catch (IOException e) {
                    JspMessages.logUnableToProcessFile(location, e);
                }
            }
        }
        return cachedConfigTable;
    }

    private Map loadTagClassNamesFromExistingResources(Map table, Hashtable existingResources, boolean direct, JspParseState st,
            boolean reportDuplicates) throws IOException {
        TldResourceImpl tri;
        CachedTldImpl cti;
        OracleTagLibraryInfo tlib;
        TagInfo[] ti;

        Enumeration elems = existingResources.elements();
        while (elems.hasMoreElements()) {
            tri = (TldResourceImpl)elems.nextElement();
            for (int i = 0; i < tri.cachedTldList.size(); i++) {
                cti = (CachedTldImpl)tri.cachedTldList.get(i);
                tlib = cti.tlibInfo;
                // Taglibs that recorded a parse error are skipped. Only the keys matter, so every
                // value is null.
                if (tlib != null && tlib.getErrMsg() == null) {
                    ti = tlib.getTags();
                    for (int j = 0; j < ti.length; j++) {
                        table.put(ti[j].getTagClassName(), null);
                    }
                }
            }
        }
        return table;
    }

    private Hashtable getListeners(Hashtable existingResources, Hashtable globalListeners) {
        Hashtable h;
        // When a global table is passed, it is filled directly instead of copied. The values are
        // placeholders, and the Hashtable keys remove duplicate listener names.
        if (globalListeners != null)
            h = globalListeners;
        else
            h = new Hashtable();

        for (Enumeration enumerator = existingResources.keys(); enumerator.hasMoreElements();) {
            TldResourceImpl tr = (TldResourceImpl)existingResources.get(enumerator.nextElement());
            for (int i = 0; i < tr.cachedTldList.size(); i++) {
                CachedTldImpl cti = (CachedTldImpl)tr.cachedTldList.get(i);
                for (int j = 0; j < cti.listeners.size(); j++) {
                    JspMessages.fineFoundListener((String)cti.listeners.get(j));
                    h.put(cti.listeners.get(j), "dummy");
                }
            }
        }
        return h;
    }

    protected static GlobalTldCacheImpl getGlobalTldCacheImpl() {
        // Any failure while looking up the server instance by reflection gives null. Callers take
        // null to mean there is no global cache.
        try {
            Class asClass = Class.forName("com.evermind.server.ApplicationServer");
            if (asClass == null)
                return null;
            Method getInstMethod = asClass.getDeclaredMethod("getInstance", null);
            Method getGlobalTldCacheMethod = asClass.getDeclaredMethod("getGlobalTldCache", null);
            return (GlobalTldCacheImpl)getGlobalTldCacheMethod.invoke(getInstMethod.invoke(null, null), null);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public int getSearchLevel() {
        return searchLevel;
    }

    // Returns cached map of all classnames from all taglibs
    @Override
    public Map getTagClassMap() {
        return allTagClasses;
    }
    
    public static boolean getUsingClassLoader() {
      return usingClassLoader;
    }
   
    public static void setUsingClassLoader(boolean val) {
      usingClassLoader = val;
    }
}
