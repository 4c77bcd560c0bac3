/*
 * Refreshes the screens of the controller's service, then the call controller if one is set; any
 * exception is printed and kept from leaving run.
 */
package com.elvalio.itelmobiledialer.service;

final class DialerRunnable
  implements Runnable
{
  final DialerController controller;
  
  DialerRunnable(DialerController controller)
  {
    this.controller = controller;
  }
  
  public final void run()
  {
    try
    {
      this.controller.service.updateScreens();
      if (this.controller.service.callController != null) {
        this.controller.service.callController.refresh();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
