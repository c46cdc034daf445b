package com.torlelin.recorder;

/**
 * What to record: the device, and the application or web address to open on it, with how to
 * open it.
 */
public class RecordData {
  private Object device;
  private String application;
  private String url;
  private boolean dynamic;
  private boolean instrumented;
  private boolean continueSession;
  private boolean outsideApp;

  public Object getDevice() {
    return device;
  }

  public void setDevice(Object device) {
    this.device = device;
  }

  public String getApplication() {
    return application;
  }

  public void setApplication(String application) {
    this.application = application;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  public boolean isInstrumented() {
    return instrumented;
  }

  public void setInstrumented(boolean instrumented) {
    this.instrumented = instrumented;
  }

  /**
   * Whether the application keeps its state (it is not reset) when recording starts.
   */
  public boolean isContinue() {
    return continueSession;
  }

  public void setContinue(boolean continueSession) {
    this.continueSession = continueSession;
  }

  /**
   * Whether recording starts outside any application.
   */
  public boolean isOutsideApp() {
    return outsideApp;
  }

  public void setOutsideApp(boolean outsideApp) {
    this.outsideApp = outsideApp;
  }
}
