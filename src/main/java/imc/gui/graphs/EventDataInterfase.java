/*
 * Callback contract that passes a card view and a chosen day to a listener.
 */
package imc.gui.graphs;

import imc.gui.cardlayout.ImcCardView;

import org.joda.time.DateTime;

public interface EventDataInterfase {

    void notifyDateSelectedCards(ImcCardView imcCardView, DateTime day);
}
