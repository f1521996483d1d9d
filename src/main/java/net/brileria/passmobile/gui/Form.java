/*
 * Contract for a runtime screen: initialised with an id and runtime lists, shown or hidden, then
 * destroyed.
 */
package net.brileria.passmobile.gui;

import net.brileria.passmobile.MxRuntime;

public interface Form {
  void destroy();

  int getId();

  void init(int id, MxRuntime.ValParList parList, MxRuntime.ValVarStructList varStructList);

  void setVisible(boolean visible);

  void show();
}
