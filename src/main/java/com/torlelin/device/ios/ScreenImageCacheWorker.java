/*
 * Runs the loop that keeps an iOS screen image current from sliced images fetched through
 * screen.agentService. A message whose metadata contains "resetInstraction" replaces the whole
 * image. Any other message is a JSON draw description whose instructions either carry a byte range
 * of new image data or name a rectangle uid cached earlier. Rectangles drawn in the latest frame
 * stay in screen.memoryCache, and ones that leave the screen move to PNG temp files tracked in
 * screen.fileCache. Each pass notifies the listener and, after more than 120 seconds, reports
 * bandwidth. The loop ends when stop is set or when any error closes the screen.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.DeviceStatusReporter;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

class ScreenImageCacheWorker implements Runnable {
    /**
     * Volatile, so a setStop call from another thread is seen by the run loop, which checks the
     * flag once per frame.
     */
    volatile boolean stop;
    final IosScreenFeed screen;
    
    public ScreenImageCacheWorker(IosScreenFeed screen)
    {
        this.screen = screen;
        this.stop = false;
    }
    
    public void setStop() {
        stop = true;
    }
    
    public boolean isStop() {
        return stop;
    }

    //ios only
    private CachedScreenDraw decodeDraw(IosSlicedImage image)
    {
        // Parses the metadata into a CachedScreenDraw and gives each instruction its slice of the
        // shared byte array.
        Gson gson = new Gson();
        byte[] bytesImage = image.getSlicesData();
        String json = image.getJsonMetadata();
        
        int imageSize = bytesImage != null ? bytesImage.length : 0;

        IosScreenFeed.log.trace("IOS IMAGE CACHING: Json Size: "+ json.length() + " Image data Size: "+ imageSize);
        
        CachedScreenDraw drawing = gson.fromJson(json, CachedScreenDraw.class);
        for (int i = 0; i < drawing.getInstractions().length ; i++) {
            CachedDrawInstruction instruction = drawing.getInstractions()[i];
            
            // Example: offset 100 with length 40 copies bytes 100 to 139.
            int startOffset = instruction.getRectangleOffset();
            int endOffset = instruction.getRectangleOffset()+instruction.getRectangleLength();   
            
            byte[] data = null;
            // A zero length leaves data null, which renderDraw reads as an instruction to take the
            // rectangle from the cache by uid.
            if (startOffset != endOffset) {
                data = Arrays.copyOfRange(bytesImage, startOffset, endOffset);
            }
            
            instruction.setData(data);
        }
        
        return drawing;
    }

    //ios only
    private long renderDraw(CachedScreenDraw drawing) throws IOException {
        // Draws each instruction onto the shared canvas and returns the number of new image bytes
        // decoded. Rectangles taken from the cache add nothing to the count. A null drawing only
        // logs a warning and returns 0.
        long byteCount = 0;
        if (drawing != null)
        {
            BufferedImage rect = null;
            BufferedImage bf = (BufferedImage) screen.currentImage.get();
            // The canvas is kept between frames so unchanged regions persist. It is replaced only
            // when it is missing or the frame size changes, and a new TYPE_INT_RGB image starts
            // all black.
            if (bf == null || (screen.imageWidth != drawing.getW()) || (screen.imageHeight != drawing.getH()))
            {
                bf = new BufferedImage(drawing.getW(),drawing.getH(),BufferedImage.TYPE_INT_RGB);
                screen.currentImage.set(bf);
                screen.imageWidth = drawing.getW();
                screen.imageHeight = drawing.getH();
            }
            
            for (int i = 0; i < drawing.getInstractions().length; i++)
            {
                CachedDrawInstruction instruction = drawing.getInstractions()[i];
                byte[] data = instruction.getData();
                rect = null;
                if (data == null) {
                    rect = getCachedImage(instruction.getRectangleUid());
                    IosScreenFeed.log.trace("IOS IMAGE CACHING: : Taking rectangle from cache: "+ instruction.getRectangleUid());
                } else  {
                    byteCount += data.length;
                    rect = ImageIO.read(new ByteArrayInputStream(data));
                    IosScreenFeed.log.trace("IOS IMAGE CACHING: Put rectangle into cache: "+ instruction.getRectangleUid());
                }
                
                // Every rectangle drawn, whether new or taken from the cache, is put in the memory
                // cache; a null rectangle is not stored.
                storeCachedImage(instruction.getRectangleUid(), rect, true);
                screen.currentUids.add(instruction.getRectangleUid());
                
                Graphics gr = bf.getGraphics();
                gr.drawImage(rect, instruction.getX(), instruction.getY(), null);
                gr.dispose();
            }
            
            // rectangles no longer on screen move from memory to disk
            Set<Integer> toDrop = new HashSet<>(screen.previousUids);
            // Example: previous {1,2,3} and current {2,3,4} leave {1}. Rectangle 1 is removed from
            // both caches and then written to a new temp file.
            toDrop.removeAll(screen.currentUids);
            for (int rect_uid : toDrop) {
                BufferedImage im = getCachedImage(rect_uid);
                removeCachedImage(rect_uid);
                storeCachedImage(rect_uid, im, false);
            }
            
            // The set just filled becomes the previous set, and a new empty set collects the next
            // frame.
            screen.previousUids = screen.currentUids;
            screen.currentUids = new HashSet<>();
            
        } else {
            IosScreenFeed.log.warn("Cannot get cached (8.6) image from ios device");
        }
        
        return byteCount;
    }

    //ios only
    @Override
    public void run()
    {
        // The device is looked up once and used for every status report. byteCount and frameCount
        // cover the current statistics window, which starts at ts.
        byte[] bytes;
        long ts = System.currentTimeMillis();
        long byteCount = 0;
        long frameCount = 0;

        Device device = DeviceManager.getInstance().getDeviceBySerialNumber(screen.deviceInfo.getSerialNumber());
        while (!stop)
        {
            try {
            	screen.frameTimer.mark();

                IosSlicedImage image = screen.agentService.getOneSlicedImage();
                // A reset frame decodes the whole slice data as one image and counts both the
                // metadata and the data bytes. The rectangle caches are left as they are.
                if (image != null && image.getJsonMetadata().contains("resetInstraction")) {
                    bytes = image.getJsonMetadata().getBytes();
                    byteCount += bytes.length;
                    byteCount += image.getSlicesData().length;
                    screen.currentImage.set(ImageIO.read(new ByteArrayInputStream(image.getSlicesData())));                  
                }  else if (image != null) {
                    // Drops run after rendering, so a uid dropped by this message can still be
                    // drawn by it.
                    CachedScreenDraw drawing = decodeDraw(image); 
                    byteCount += renderDraw(drawing);
                    dropUids(drawing);
                }
                
                // The frame is counted, and the listener gets the current image, even when no
                // image arrived.
                frameCount++;   
                ScreenListener screenListener = screen.listener;
                if (screenListener != null)
                    screenListener.newScreen((BufferedImage) screen.currentImage.get());
                
                // The interval is in whole seconds. For example, 12,390,400 bytes over 121 seconds
                // gives 102,400 bytes per second, reported as 100 KB per second. The counters then
                // restart.
                long interval = (System.currentTimeMillis() - ts) / 1000;
                if (interval > 120) {
                    try {
                        long imageRate = byteCount/interval;
                        IosScreenFeed.log.info("Screen stats for " + screen.deviceInfo.getSerialNumber() + " bytes/sec: " + imageRate + ", frames: " + frameCount);
                        screen.deviceInfo.setFrameCount(frameCount);
                        screen.deviceInfo.setBandwidthKbps(imageRate/1024);
                        screen.deviceInfo.setStatsTime(System.currentTimeMillis());
                        DeviceStatusReporter.report(device, "Bandwidth (KB/Sec)", "Success", Integer.valueOf((int) (imageRate/1024)).toString());
                    } catch (Exception e) {
                        DeviceStatusReporter.report(device, "Bandwidth (KB/Sec)", "Failure", e);
                        // The rethrown exception reaches the outer catch, which closes the screen
                        // and ends the thread.
                        throw e;
                    }
                    byteCount = 0; 
                    frameCount = 0;
                    ts = System.currentTimeMillis();
                }
                
                // Paces the loop against the mark taken at its start.
                screen.frameTimer.waitUntilElapsed(Duration.ofMillis(50L));
            } catch (Throwable e) {
                // Any failure is reported, closes the whole screen feed and ends the thread
                // without reaching the success report below.
                DeviceStatusReporter.report(device, "Get Device Image", "Failure", e.getMessage());
                IosScreenFeed.log.error("Error reading images", e);
                screen.close();
                return;
            }
        }
        
        // Reached only when stop ended the loop.
        DeviceStatusReporter.report(device, "Get Device Image", "Success");

    }

    //ios only
    private void dropUids(CachedScreenDraw drawing) {
        // Removes each uid that the message lists from both the memory and the file cache.
        for (CachedDropUid i : drawing.getDrop_uids())
        {
            IosScreenFeed.log.trace("IOS IMAGE CACHING: Drop uid from cache: " + i.getUID());
            removeCachedImage(i.getUID());
        }
    }
    
    //ios only
    private void removeCachedImage(int uid) {
        // A file-cached rectangle has its file deleted and its path mapping removed.
        screen.memoryCache.remove(uid);
        
        String fileName = screen.fileCache.get(uid);
        if (fileName != null) {
            File f = new File(fileName);
            if (f.exists())
                f.delete();
            screen.fileCache.remove(uid);
        }
    }

    //ios only
    private BufferedImage getCachedImage(int uid) {
        // Checks memory first, then the temp file. It returns null when the uid is in neither
        // cache or the file cannot be read.
        BufferedImage result = null;
        
        result = screen.memoryCache.get(uid);
        if (result != null)
            return result;
        
        String fileName = screen.fileCache.get(uid);
        if (fileName != null) {
            File f = new File(fileName);
            if (f.exists()) {
                    try {
                        result = ImageIO.read(f);
                    } catch (IOException e) {
                        IosScreenFeed.log.error("Cannot read image from file: " + f.getAbsolutePath());
                    }
            }
        }
        
        return result;
    }

    /**
     * With javaOnly the image goes to the memory map. Otherwise it is written as a PNG temp file
     * and its path is recorded; a write failure is logged and nothing is recorded.
     */
    private void storeCachedImage(int uid, BufferedImage im, boolean javaOnly) {
        if (im == null) {
            return;
        }
        
        if (javaOnly) {
            screen.memoryCache.put(uid, im);
        } else {
            File tempFile = null;
            try {
                tempFile = TempFileManager.getInstance().getOrCreateTempFile("cached-", ".png", screen.deviceInfo.getSerialNumber(), true);
                ImageIO.write(im, "png", tempFile);
                screen.fileCache.put(uid, tempFile.getAbsolutePath());
            } catch (IOException e) {
                IosScreenFeed.log.error("Cannot create temp file for cached image", e);
            }
        }
    }
}
