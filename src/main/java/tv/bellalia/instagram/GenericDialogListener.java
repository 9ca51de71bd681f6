/*
 * Dialog outcome callbacks with empty defaults; subclasses override only those they need.
 */
package tv.bellalia.instagram;

import android.os.Bundle;

public abstract class GenericDialogListener {
  
  public void onComplete(Bundle values) {
    
  };
  
  public void onError(String error) {
    
  }
  
  public void onCancel() {
    
  }
}
