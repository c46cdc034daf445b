package com.torlelin.recorder;

public enum SpecialKey
{
  /**
   * keyText holds the brace-wrapped token for each key. MENUE maps to {F2}.
   */
  ESC("{ESC}"),  POWER("{Power}"),  BKSP("{BKSP}"),  PORTRAIT("{Portrait}"),  LANDSCAPE("{Landscape}"),  HOME("{HOME}"),  CLOSEKEYBOARD("{CloseKeyboard}"),  MENUE("{F2}"),  ENTER("{ENTER}"),  WEB_BACK("{WEBBACK}");
  
  public String keyText = null;
  
  private SpecialKey(String keyText)
  {
    this.keyText = keyText;
  }
}
