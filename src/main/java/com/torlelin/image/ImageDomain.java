/*
 * Loads a domain XML file into a tree of image objects and included domains, saves that tree back
 * to XML, and runs template searches over screen images. load reads the root attributes, then
 * loadChildren turns each obj element into an ImageObject and loads each include element
 * recursively, sharing one file-to-domain map. Every search flattens the tree into image entries,
 * wraps an image and rectangle in an ImageSearch and hands both to searchZone, which walks the
 * search's points and records matches in that ImageSearch. searchImage stores its ImageSearch for
 * getAllText, so it must run first. A rename made through setName is finished by save, which
 * writes the new file, deletes the old one and tells ScenarioUpdater.
 */
package com.torlelin.image;

import com.torlelin.device.mirror.Screen;
import com.torlelin.licenseutil.LicenseManager4;
import com.torlelin.utils.Callback;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;
import imagestudio.panels.DomainPanel;
import imagestudio.panels.Panel;
import imagestudio.scriptbuilder.ScenarioUpdater;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageDomain
  extends ElementBase
  implements ObjectContainer
{
  /**
   * Set by load when any obj child is in legacy format; save then copies the file to a .bkp
   * sibling once and clears the flag.
   */
  private boolean backupOnSave;
  /**
   * Area offset and size used by toScreenRect when the domain is not full window; null when the
   * domain was built without a rectangle.
   */
  private Rectangle syncRect;
  /**
   * Holds ImageObject and ImageDomain children; code that does not find an ImageObject casts the
   * child to ImageDomain.
   */
  private ArrayList<ObjectContainer> children = new ArrayList();
  /**
   * Set by setName when a non-null name changes and cleared only by a successful save.
   */
  private boolean renamed;
  private String oldName;
  /**
   * Written by searchImage and read by getAllText.
   */
  private ImageSearch searcher;
  
  /**
   * Thirty workers are built when the class loads, one per index from 0 to 29, and the thread pool
   * below uses the same count.
   */
  private static ArrayList<ImageSearchWorker> tasks = new ArrayList();
  private static int taskCount = 30;
  static {
	  for(int i=0; i<taskCount ; i++) {
		  tasks.add(new ImageSearchWorker(null,null,false,null,i));  
	  }
  }
  private static ExecutorService executor = Executors.newFixedThreadPool(taskCount);
  private static Logger log = Logger.getLogger(ImageDomain.class.getName());
  /**
   * Either given to the constructor or derived by setName as the project directory plus name and
   * ".xml".
   */
  private File file = null;
  private boolean fixed = false;
  /**
   * Set through setChanged or updateElement and cleared by save after the file is written.
   */
  private boolean changed = false;
  private boolean fullWindow = false;
  
  public ImageDomain(File domainFile, String domainName, ArrayList<ObjectContainer> domainChildren, Rectangle rect)
  {
    new LinkedHashMap();
    this.backupOnSave = false;
    this.renamed = false;
    this.oldName = null;
    
    this.file = domainFile;
    setName(domainName, true, true);
    this.children = domainChildren;
    setSyncRect(rect);
    if (rect == null) {
      this.fullWindow = true;
    }
  }
  
  public static boolean isDomainFile(File domainFile)
  {
    try
    {
      Document document = FileUtils.parseXml(domainFile.getAbsolutePath(), false);
      Element root = document.getDocumentElement();
      return root.getTagName().equals("domain");
    }
    catch (Exception ex) {}
    return false;
  }
  
  public static String readDomainName(File domainFile)
  {
    Document document = FileUtils.parseXml(domainFile.getAbsolutePath(), false);
    Element root = document.getDocumentElement();
    if (root.getTagName().equals("domain")) {
      return root.getAttribute("name");
    }
    return null;
  }
  
  public static void searchZone(ArrayList<ImageEntry> objects, ImageSearch search, Point offset, Callback callback, boolean returnfirst, boolean useCache)
  {
	log.debug("Zone process screen");
	// The offset is stored in the search before any point is drawn.
	search.columnOffset = offset.x;
    search.rowOffset = offset.y;
    ArrayList<ImageEntry> list = new ArrayList();
    // An entry with size tolerance adds itself followed by its variants, so a 3-variant entry adds
    // 4 candidates. Other entries add only themselves.
    for (ImageEntry d : objects) {
      d.getVariants();
      if (d.usesSizeTolerance)
      {
    	  list.add(d);
    	  ArrayList variants = d.getVariants();
    	  if(variants != null){
    		  list.addAll(variants);
    	  }
      }else{
    	  list.add(d);
      }
    }
    
    if (useCache)
    {
      // The cache is prepared from the expanded list, so variants are included.
      search.prepareCache(list);
      
    }
    
  
    if (callback != null) {
      // The range is one step per pixel of the search area, e.g. 100 x 50 gives 5000. The counter
      // below also counts skipped points and the final null one.
      callback.setRange(0, search.getWidth() * search.getHeight());
    }

    int i = 0;
    long start = System.currentTimeMillis(); 
    while ((callback == null) || (!callback.isCancelled())) {
      if (callback != null) {
          callback.setProgress(i);
      }

      // A timeout returns quietly. Matches found so far stay in the search and the caller reads
      // them as usual.
      if(System.currentTimeMillis() - start > 30000){
    	log.error("Image search timeout");  
      	return;
      }
      
      Point p = search.nextPoint();
      
      i++;
      if (p == null) {
        break;
      }
      
      // Points with a negative coordinate are counted but never matched.
      if ((p.x < 0) || (p.y < 0)) {
        continue;
      }
      // Entries are tried in list order. The first that fits at p, whose centre is not already
      // covered, and whose matcher reports a match wins the point.
      for (ImageEntry d : list)
      {
          Matcher2 matcher = d.listener;
        if (search.fits(p, d.getWidth(), d.getHeight()))
        {
          // The centre is p plus half the template size, e.g. p (10,20) with an 8 x 6 template
          // checks (14,23).
          if (!search.isCovered(new Point(p.x + d.getWidth() / 2, p.y + d.getHeight() / 2)))
          {
            MatchResult mre;
            try {
				mre = matcher.match(search.getImage(), d, p);
				if (mre.found)
				{
				  // A location returned by the matcher is preferred over the scanned point.
				  search.addMatch(mre.template, mre.location == null ? p : mre.location);
				  
				  if (returnfirst) {
				    return;
				  }
				  // only one entry is matched per point
				  break;
				}
			} catch (RuntimeException e) {
				// The entry name and point go to standard error, then the exception is rethrown
				// and ends the whole search.
				System.err.println(d.getName());
				System.err.println(p);
				throw e;
			}
          }
        }
        
      }
    }
  }
  
  public static SearchRegion findObjectAt(ImageEntry d, BufferedImage image, int frame, Rectangle zone, Point lastPoint, boolean useCache)
  {
    ImageSearch source = new ImageSearch(image, zone);
    ArrayList list = new ArrayList();
    list.add(d);
    
    boolean isTemp = false;
    String name = d.getName();
    // A nameless entry is given the name "temp" so its result can be looked up by name. Afterwards
    // its name is restored and its file cleared.
    if ((name == null) || (name.isEmpty()))
    {
      d.customName = "temp";
      isTemp = true;
    }
    searchZone(list, source, lastPoint, null, frame == 0, (frame == 0) && (useCache));
    
    SearchRegion r = source.getResult(d.getName(), frame);
    if (isTemp)
    {
      d.customName = name;
      d.setFile(null);
    }
    return r;
  }
  
  public static ArrayList<SearchRegion> findAllObjects(BufferedImage image, Rectangle zone, Point lastPoint, Callback callBack, ImageEntry... range)
  {
    ImageSearch source = new ImageSearch(image, zone);
    ArrayList list = new ArrayList();
    list.addAll(Arrays.asList(range));
    searchZone(list, source, lastPoint, callBack, false, false);
    return source.getResults(range[0].getName());
  }
   
  public static ImageDomain load(File domainFile, String domainName, HashMap<File, ImageDomain> loaded)
  {
    // A file already in the map returns its existing domain, so a domain included from several
    // places is built once per map.
    if ((loaded != null) && (loaded.containsKey(domainFile))) {
      return (ImageDomain)loaded.get(domainFile);
    }
    Document document = null;
    try
    {
      document = FileUtils.parseXml(domainFile.getAbsolutePath(), false);
    }
    catch (Exception ex)
    {
      ErrorReporter.getInstance().report(ex);
      System.out.println(domainFile.getAbsolutePath());
      return null;
    }
    Element root = document.getDocumentElement();
    File parentDir = domainFile.getParentFile();
    Rectangle rect = null;
    String fullWindow = root.getAttribute("fullWindow");
    boolean fw = false;
    // An explicit fullWindow attribute is parsed, but a missing synchOffsetX forces full window.
    // When the offset is present, the four numeric attributes build the rectangle, and a
    // non-numeric value makes parseInt throw.
    if ((fullWindow != null) && (!fullWindow.isEmpty())) {
    	fw = Boolean.parseBoolean(fullWindow);
    }
    if (root.getAttribute("synchOffsetX").isEmpty())
    {
      fw = true;
    }
    else
    {
      rect = new Rectangle(Integer.parseInt(root.getAttribute("synchOffsetX")), 
              Integer.parseInt(root.getAttribute("synchOffsetY")), 
              Integer.parseInt(root.getAttribute("width")), 
              Integer.parseInt(root.getAttribute("height")));
    }
    String str = root.getAttribute("name");
    // A non-empty name attribute overrides the name passed in, which lets includes loaded with a
    // null name get one.
    if (!str.isEmpty()) {
      domainName = root.getAttribute("name");
    }
    boolean fixed = "true".equals(root.getAttribute("fixed"));
    ArrayList domainChildren = new ArrayList();
    boolean legacyFormat = loadChildren(domainChildren, root, parentDir, loaded);
    ImageDomain domain = new ImageDomain(domainFile, domainName, domainChildren, rect);
    // Fields are set after construction because the constructor derives fullWindow only from a
    // null rect; fw from the file replaces it here.
    domain.backupOnSave = legacyFormat;
    domain.file = domainFile;
    domain.fullWindow = fw;
    domain.fixed = fixed;
    // The domain is put in the map only after all its children have loaded.
    if (loaded != null) {
      loaded.put(domainFile, domain);
    }
    return domain;
  }
  
  private static boolean loadChildren(ArrayList<ObjectContainer> domainChildren, Element root, File parentDir, HashMap<File, ImageDomain> loaded)
  {
    NodeList nodes = root.getChildNodes();
    boolean legacyFormat = false;
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if ((node instanceof Element))
      {
        Element element = (Element)node;
        if (element.getNodeName().equals("obj")) {
          try
          {
            if (ImageObject.isLegacyFormat(element)) {
              legacyFormat = true;
            }
            domainChildren.add(ImageObject.fromXml(element, parentDir));
          }
          catch (Throwable ex)
          {
            // A failing obj is reported and skipped, so the other children still load.
            ErrorReporter.getInstance().report(ex);
          }
        } else if (element.getNodeName().equals("include")) {
          // The include path is taken relative to this file's directory, with both slash kinds
          // turned into the platform separator.
          ImageDomain included = load(new File(parentDir, element.getAttribute("file").replace("\\", File.separator).replace("/", File.separator)), null, loaded);
          if (included != null) {
            domainChildren.add(included);
          }
        }
      }
    }
    return legacyFormat;
  }
  
  public static BufferedImage loadImage(File dir, String fileName, int imageType)
  {
    try
    {
      BufferedImage image = ImageIO.read(new File(dir, fileName));
      if (image == null) {
        return null;
      }
      if ((imageType < 0) || (image.getType() == imageType)) {
        return image;
      }
      BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), imageType);
      Graphics2D graphics = converted.createGraphics();
      graphics.drawImage(image, 0, 0, null);
      graphics.dispose();
      return converted;
    }
    catch (IOException ex)
    {
      System.err.println("Failed to load " + fileName);
      throw new RuntimeException(fileName, ex);
    }
  }
  
  
  public final synchronized boolean containsDomain(ImageDomain domain)
  {
    if (domain.equals(this)) {
      return true;
    }
    for (ObjectContainer child : this.children)
    {
      if ((child instanceof ImageDomain))
      {
        if (child.equals(domain)) {
          return true;
        }
        if (((ImageDomain)child).containsDomain(domain)) {
          return true;
        }
      }
    }
    return false;
  }
  
  public final boolean hasFileNamed(String name)
  {
    for (ImageObject object : getAllObjects()) {
      for (ImageEntry image : object.getImages()) {
        if (image.getFile().getName().equals(name)) {
          return true;
        }
      }
    }
    return false;
  }
  
  public boolean matchesSequence(String text, int index, boolean caseSensitive, ArrayList<ImageObject> objects)
  {
    scan:
    while (index != text.length()) {
      for (ImageObject object : objects) {
        if (text.startsWith(" ", index))
        {
          index++;
          continue scan;
        }
        if (text.startsWith("\\", index) && matchesSequence(text, index + 1, caseSensitive, objects)) {
          return true;
        }
        if (caseSensitive)
        {
          if (text.startsWith(object.getName(), index))
          {
            index += object.getName().length();
            continue scan;
          }
        }
        else if (text.toLowerCase().startsWith(object.getName().toLowerCase(), index))
        {
          index += object.getName().length();
          continue scan;
        }
      }
      // Reached when no object matches at index; with an empty list this happens at once unless
      // index is already at the end.
      return false;
    }
    return true;
  }
  
  public final void searchImage(Screen screenSource, boolean b, Rectangle zone)
  {
	Rectangle screenRect = toScreenRect(zone, origin());
    this.searcher = new ImageSearch(screenSource.getImage(), screenRect);
    ArrayList imageArrayLists = getImageObjects();
    searchZone(imageArrayLists, this.searcher, new Point(0, 0), null, false, false);
  }
  
  private Rectangle toScreenRect(Rectangle zone, Point offset){
	  // Full window uses the zone as given. Otherwise the position adds sync, zone and offset, and
	  // the size comes from syncRect. E.g. syncRect (100,50,300,200) with zone at (10,20) gives
	  // (110,70,300,200).
	  if(fullWindow){
		  return zone;
	  }
	  return new Rectangle(syncRect.x + zone.x + offset.x, syncRect.y + zone.y + offset.y, syncRect.width, syncRect.height);
  }
  
  public final SearchRegion findNext(String text, BufferedImage image, boolean b, Rectangle zone, SearchRegion previous)
  {
    int maxWidth = 0;
    Point offset = origin();
    Rectangle screenRect = toScreenRect(zone, offset); 
    ArrayList<ImageEntry> candidates = new ArrayList();
    ArrayList<ImageEntry> entries = getImageObjects();
    for (ImageEntry image1 : entries) {
      if (b)
      {
        if (text.toLowerCase().contains(image1.getName().toLowerCase()))
        {
          candidates.add(image1);
          if (image1.getWidth() > maxWidth) {
            maxWidth = image1.getWidth();
          }
        }
      }
      else if (text.contains(image1.getName()))
      {
        candidates.add(image1);
        if (image1.getWidth() > maxWidth) {
          maxWidth = image1.getWidth();
        }
      }
    }
    ArrayList<ImageEntry> startEntries = new ArrayList();
    for (ImageEntry image2 : entries) {
      if (b)
      {
        if ((text.toLowerCase().startsWith(image2.getName().toLowerCase())) || (text.toLowerCase().startsWith("\\" + image2.getName().toLowerCase()))) {
          startEntries.add(image2);
        }
      }
      else if ((text.startsWith(image2.getName())) || (text.startsWith("\\" + image2.getName()))) {
        startEntries.add(image2);
      }
    }
    for (ImageEntry image3 : startEntries)
    {
      // Each pass finds the next match of the start entry and scans a strip to its right for the
      // full text. When no match is left, previous is null, so the next start entry starts again
      // at (0,0).
      while (true)
      {
        Point startPoint;
        if (previous == null) {
          startPoint = new Point(0, 0);
        } else {
          // The next search starts one pixel before the previous match's right edge, taken
          // relative to the zone plus offset.
          startPoint = new Point(previous.data.point.x + previous.data.width - 1 - (zone.x + offset.x), previous.data.point.y - (zone.y + offset.y));
        }
        previous = findObjectAt(image3, image, 0, screenRect, startPoint, false);
        if (previous == null) {
          break;
        }
        // search the whole text in a strip around the match of its first entry
        int top = previous.data.point.y - previous.data.height;
        if (top < screenRect.y) {
          top = screenRect.y;
        }
        int height = previous.data.height * 3;
        if (top + height > screenRect.y + screenRect.height) {
          height = screenRect.y + screenRect.height - top;
        }
        // Multiplication binds before the shift, so width is twice maxWidth times the text length,
        // e.g. 8 and 5 give 80, then clamped to the rectangle's right edge.
        int width = maxWidth * text.length() << 1;
        if (previous.data.point.x + width > screenRect.x + screenRect.width) {
          width = screenRect.x + screenRect.width - previous.data.point.x;
        }
        Rectangle textRect = new Rectangle(previous.data.point.x, top, width, height);
        ImageSearch textSearch = new ImageSearch(image, textRect);
        searchZone(candidates, textSearch, new Point(0, 0), null, false, false);
        SearchRegion textResult = textSearch.findText(text, b);
        if (textResult != null) {
          return textResult;
        }
      }
    }
    return null;
  }
  
  public final SearchRegion findInObjects(String objectName, BufferedImage image, int index, Rectangle zone, Point startPoint, boolean b){
    // Several objects may share the name, so all their images are searched together and index
    // selects among all results. Index 0 stops at the first match and caches when b is set.
    // Returns null when no images exist or results run short.
    ArrayList entries = new ArrayList();
    for (ImageObject object : getAllObjects()) {
      if (objectName.equals(object.getName())) {
        entries.addAll(object.getImages());
      }
    }
    if (entries.size() == 0) {
      return null;
    }
    ImageSearch source = new ImageSearch(image, zone);
    searchZone(entries, source, startPoint, null, index == 0, (index == 0) & b);
    if (index >= source.getAllResults().size()) {
      return null;
    }
    return (SearchRegion)source.getAllResults().get(index);
  }
  
  public final SearchRegion findObject(ImageEntry d, BufferedImage image, int frame, Rectangle zone)
  {
    return findObjectAt(d, image, frame, toScreenRect(zone, origin()), new Point(0, 0), true);
  }
  
  public final SearchRegion captureMatch(Screen screenSource, Rectangle zone)
  {
    Rectangle screenRect = toScreenRect(zone, origin());
    SearchRegion region = SearchRegion.builder().setElement(screenSource).fromRectangle(new Point(screenRect.x, screenRect.y)).setFrame(screenRect.height).build();
    return region;
  }
  
  public static Point origin()
  {
    return new Point(0, 0);
  }
  
  public final String getAllText()
  {
    ImageSearch source = this.searcher;

    StringBuffer buffer = new StringBuffer();
    for (TextLine line : source.textLines)
    {
      buffer.append(line.getText());
      buffer.append(LicenseManager4.LINE_SEPARATOR);
    }
    return buffer.toString();
  }
  
  public final synchronized void save()
  {
    if ((this.backupOnSave) && (this.file != null) && (this.file.exists())) {
      try
      {
        FileUtils.copyFile(this.file, new File(this.file.getParentFile(), this.file.getName() + ".bkp"));
        this.backupOnSave = false;
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }
    File oldFile = this.file;
    // Captured first because setName overwrites oldName with the current name.
    String oldName = this.oldName;
    // The file is cleared so setName builds a new path in the project directory from the new name.
    if (this.renamed)
    {
      this.file = null;
      setName(this.name, true, true);
    }
    try
    {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElement("domain");
      document.appendChild(root);
      // fullWindow is always written and the rectangle only when not full window, so reloading a
      // full-window domain finds no synchOffsetX and stays full window.
      root.setAttribute("fullWindow", Boolean.toString(this.fullWindow));
      if (!this.fullWindow)
      {
        root.setAttribute("synchOffsetX", Integer.toString(this.syncRect.x));
        root.setAttribute("synchOffsetY", Integer.toString(this.syncRect.y));
        root.setAttribute("width", Integer.toString(this.syncRect.width));
        root.setAttribute("height", Integer.toString(this.syncRect.height));
      }
      if (this.name != null) {
        root.setAttribute("name", this.name);
      }
      root.setAttribute("fixed", Boolean.toString(this.fixed));
      Iterator iterator = this.children.iterator();
      while (iterator.hasNext())
      {
        ObjectContainer child = (ObjectContainer)iterator.next();
        if ((child instanceof ImageObject))
        {
          ImageObject object = (ImageObject)child;
          // Objects write themselves relative to this domain's directory, which may have changed
          // above after a rename.
          object.toXml(root, document, this.file.getParentFile());
        }
        else
        {
          Element include = document.createElement("include");
          // The include path is the included file's path with the project directory and one
          // separator removed, so included files must lie inside the project directory.
          include.setAttribute("file", ((ImageDomain)child).file.getAbsolutePath().substring(AppSettings.getInstance().getProject().getProjectDir().getAbsolutePath().length() + 1));
          root.appendChild(include);
        }
      }
      DOMSource source = new DOMSource(document);
      OutputStreamWriter writer;
      writer = new OutputStreamWriter(new FileOutputStream(this.file), "UTF-8");
      StreamResult result = new StreamResult(writer);
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty("indent", "yes");
      transformer.transform(source, result);
      writer.close();
      this.changed = false;
    }
    catch (Exception ex)
    {
      // On failure the exception is rethrown, leaving changed and renamed set and the old file in
      // place.
      throw new RuntimeException(ex);
    }
    if (this.renamed)
    {
      // Only after a successful write is the old file deleted and the rename passed on to
      // scenarios.
      oldFile.delete();
      this.renamed = false;
      ScenarioUpdater.getInstance().renameDomain(oldName, this.name);
    }
  }
  
  public final synchronized ArrayList<ImageObject> getAllObjects()
  {
    ArrayList objects = new ArrayList();
    if (this.children != null) {
      for (ObjectContainer child : this.children) {
        objects.addAll(child.getObjects());
      }
    }
    return objects;
  }
  
  public final synchronized ArrayList<ImageEntry> getImageObjects()
  {
    ArrayList<ImageObject> objects = new ArrayList();
    if (this.children != null) {
      for (ObjectContainer obj : this.children) {
        objects.addAll(obj.getObjects());
      }
    }
    ArrayList images = new ArrayList();
    for (ImageObject object : objects) {
      images.addAll(object.getImages());
    }
    return images;
  }
  
  public final String[] getObjectNames()
  {
    ArrayList objects = new ArrayList();
    Iterator iterator = this.children.iterator();
    while (iterator.hasNext())
    {
      ObjectContainer child = (ObjectContainer)iterator.next();
      objects.addAll(child.getObjects());
    }
    LinkedHashSet names = new LinkedHashSet();
    for (int i = 0; i < objects.size(); i++) {
      names.add(((ImageObject)objects.get(i)).getName());
    }
    return (String[])names.toArray(new String[0]);
  }
  
  public final Rectangle getSyncRect()
  {
    return this.syncRect;
  }
  
  public final void setSyncRect(Rectangle syncRect)
  {
    this.syncRect = syncRect;
  }
  
  @Override
  public final String getName()
  {
    if (((this.name == null) || (this.name.isEmpty())) && (this.file != null))
    {
      String fn = this.file.getName();
      return fn.substring(0, fn.length() - 4);
    }
    return this.name;
  }
  
  public final boolean isChanged()
  {
    return this.changed;
  }
  
  public final void setChanged(boolean changed)
  {
    this.changed = changed;
  }
  
  public final synchronized ArrayList<ObjectContainer> getChildren()
  {
    return this.children;
  }
  
  public final synchronized int indexOfChild(ImageObject object)
  {
    for (int i = 0; i < this.children.size(); i++) {
      if ((this.children.get(i) instanceof ImageObject))
      {
        if (this.children.get(i).equals(object)) {
          return i;
        }
      }
      else if (((ImageDomain)this.children.get(i)).containsObject(object)) {
        return i;
      }
    }
    return -1;
  }
  
  public final int indexOfObject(ImageObject object)
  {
    ArrayList objects = getAllObjects();
    for (int i = 0; i < objects.size(); i++) {
      if (((ImageObject)objects.get(i)).equals(object)) {
        return i;
      }
    }
    return -1;
  }
  
  private synchronized boolean containsObject(ImageObject object)
  {
    for (int i = 0; i < this.children.size(); i++) {
      if ((this.children.get(i) instanceof ImageObject))
      {
        if (object.equals(this.children.get(i))) {
          return true;
        }
      }
      else if (((ImageDomain)this.children.get(i)).containsObject(object)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public String toString()
  {
    return getName();
  }
  
  public final boolean isFullWindow()
  {
    return this.fullWindow;
  }
  
  public final void setFullWindow(boolean fullWindow)
  {
    this.fullWindow = fullWindow;
  }
  
  public final void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }
  
  public static Panel createPanel()
  {
    return new DomainPanel();
  }
  
  @Override
  public final boolean setName(String newName, boolean checkParent, boolean isTransactional)
  {
    if ((!isValidName(newName)) && (!isValidName(newName = NamedItem.replaceInvalidChars(newName, "_"))))
    {
      return false;
    }
    this.oldName = this.name;
    if ((this.name != null) && (!this.name.equals(newName))) {
      this.renamed = true;
    }
    this.name = newName;
    if ((this.file == null) && (newName != null)) {
      this.file = FileUtils.childFile(AppSettings.getInstance().getProject().getProjectDir(), newName + ".xml");
    }
    return this.renamed;
  }
  
  public final List<ImageObject> getObjectsNamed(String objectName)
  {
    if (objectName == null) {
      return null;
    }
    ArrayList objects = new ArrayList();
    for (ImageObject object : getAllObjects()) {
      if (objectName.equals(object.getName())) {
        objects.add(object);
      }
    }
    return objects;
  }
  
  /**
   * Adds an element of that name to the zone when add is set and the zone holds none, or removes
   * the zone's own elements of that name when it is not set. A zone that changes is marked
   * changed, so it is written when the project saves it; false when nothing changed.
   */
  public final synchronized boolean updateElement(String name, boolean add)
  {
    if (name == null) {
      return false;
    }
    if (add) {
      // The duplicate check covers nested domains too, while removal below touches only direct
      // ImageObject children.
      if (!getObjectsNamed(name).isEmpty()) {
        return false;
      }
      ImageObject object = new ImageObject();
      object.setName(name, false, false);
      this.children.add(object);
    } else if (!this.children.removeIf(c -> (c instanceof ImageObject) && name.equals(((ImageObject)c).getName()))) {
      return false;
    }
    setChanged(true);
    return true;
  }
  
  public final File getFile()
  {
    return this.file;
  }
  
public final void clearGroups() {
	// Clears the cached result of every image entry at every depth.
	ArrayList<ImageEntry> imageObjects = getImageObjects();
	for(ImageEntry io: imageObjects) {
		io.cachedResult = null;
	}
    
  }
  @Override
  public final List getObjects()
  {
    return getAllObjects();
  }
  
  
}
