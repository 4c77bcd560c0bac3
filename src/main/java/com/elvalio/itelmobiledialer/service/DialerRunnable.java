package com.elvalio.itelmobiledialer.service;

final class DialerRunnable
  implements Runnable
{
  final DialerController controller;
  
  DialerRunnable(DialerController paramDialerController)
  {
    this.controller = paramDialerController;
  }
  
  /**
   * Any exception is printed and swallowed, so run never throws to its caller.
   */
  public final void run()
  {
    try
    {
      this.controller.service.updateScreens();
      // Refresh is skipped when there is no call controller.
      if (this.controller.service.callController != null) {
        this.controller.service.callController.refresh();
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
