/*
 * Package-private enum naming four form kinds: Tab, Normale, TabFiglio, Grafici.
 */
package net.brileria.passmobile.gui;

enum TipoForm {
    Tab,
    Normale,
    TabFiglio,
    Grafici,
}
