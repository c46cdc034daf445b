package com.torlelin.image.statistics;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.utils.Callback;

import com.torlelin.imagestudio.model.Project;
import imagestudio.model.ProjectListener;
import imagestudio.model.ProjectModel;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Process-wide single instance that keeps project statistics as properties, read from and written
 * to "statistics.data" in the project directory.
 */
public final class StatisticsStore
  implements ProjectListener
{
  private static StatisticsStore instance = new StatisticsStore();
  public Properties properties = new Properties();
  private File statisticsFile = null;
  
  private StatisticsStore() {}
  
  public final void projectModelChanged(ProjectModel projectModel) {}
  
  /**
   * The callback is never invoked; this only loads.
   */
  public final void projectOpened(Project project, Callback closeCallback)
  {
    load(project);
  }
  
  public void load(Project project)
  {
    // Each load starts from an empty set, so a project without the file does not inherit the
    // previous project's values. A failed read is only printed, and any entries read before the
    // failure stay.
    properties = new Properties();
    statisticsFile = new File(project.getProjectDir(), "statistics.data");
    if (statisticsFile.exists()) {
      try
      {
        FileReader reader = new FileReader(statisticsFile);
        try
        {
          properties.load(reader);
        }
        finally
        {
          reader.close();
        }
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public final void objectsChanged(ImageObject[] objects) {}
  
  public final void domainAdded(ImageDomain domain) {}
  
  public final void domainRemoved(ImageDomain domain) {}
  
  public final void nameChanged(String key) {}
  
  /**
   * Writes nothing until load has set the file. Returns true whether or not the write happened or
   * succeeded.
   */
  public final boolean onSave(boolean needSave)
  {
    if ((properties != null) && (statisticsFile != null)) {
      try
      {
        FileWriter writer = new FileWriter(statisticsFile);
        try
        {
          properties.store(writer, null);
        }
        finally
        {
          writer.close();
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return true;
  }
  
  public static StatisticsStore getInstance()
  {
    return instance;
  }
}
