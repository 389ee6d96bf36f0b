/*
 * Filters quote server pushes per registered listener: each listener is paired with a product
 * description and its own ProductQuote. When the trade manager reports a quote change, the entry
 * for that description is compared by timestamp, and only a changed entry is copied into the held
 * quote and forwarded. Server lost and resumed events go to every registered listener. startQuote
 * registers the inner listener with the trade manager and stopQuote unregisters it, with a flag
 * that stops either from acting twice in a row.
 */
package com.zalrilio.quote;

import com.zalrilio.AppContext;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.trade.listener.QuoteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * AdvancedQuote.java<br>
 *
 * Utility to provide better handling of quote update by automatically updating UI element if price
 * has changed instead of update every price from the quote server.
 */

public class AdvancedQuote {

  private final TradeManager tradeMgr = AppContext.getInstance().getTradeMgr();
  /**
   * Keyed by listener with one Item each, so adding the same listener again replaces its
   * description and gives it a fresh, empty ProductQuote.
   */
  private final HashMap<AdvancedQuoteListener, Item> listenerMap =
      new HashMap<AdvancedQuoteListener, Item>();
  private boolean isQuoteStarted;

  private final QuoteListener listener =
      new QuoteListener() {

        @Override
        public void onQuoteChange(
            Map fullQuoteMap, ArrayList updatedQuoteList, ArrayList newQuoteList) {
          for (Map.Entry<AdvancedQuoteListener, Item> entry : listenerMap.entrySet()) {
            AdvancedQuoteListener listener = entry.getKey();
            Item item = entry.getValue();
            String sQSDescription = item.sQSDescription;
            ProductQuote quote = item.quote;

            QuotePriceUpdate update = (QuotePriceUpdate) fullQuoteMap.get(sQSDescription);
            // An entry whose timestamp equals the one already held is skipped, so a listener hears
            // only about prices that changed since its last notice.
            if (update != null && update.getTimestamp() == quote.getTimestamp()) {
              continue; // ignore it
            }
            quote.setProductQuote(update);

            listener.onQuoteChange(quote);
          }
        }

        @Override
        public void onQuoteServerLost() {
          for (AdvancedQuoteListener listener : listenerMap.keySet()) {
            listener.onQuoteServerLost();
          }
        }

        @Override
        public void onQuoteServerResumed() {
          for (AdvancedQuoteListener listener : listenerMap.keySet()) {
            listener.onQuoteServerResumed();
          }
        }
      };

  public AdvancedQuote() {
    super();
  }

  public AdvancedQuote(String sQSDescription, AdvancedQuoteListener listener) {
    this();
    addAdvancedQuoteListener(sQSDescription, listener);
  }

  public String getProduct(AdvancedQuoteListener listener) {
    // The listener must have been added first; for an unknown one, get returns null and this line
    // throws NullPointerException, as does getProductQuote.
    return listenerMap.get(listener).sQSDescription;
  }

  public ProductQuote getProductQuote(AdvancedQuoteListener listener) {
    return listenerMap.get(listener).quote;
  }

  public void addAdvancedQuoteListener(String sQSDescription, AdvancedQuoteListener listener) {
    Item item = new Item(sQSDescription, new ProductQuote());
    listenerMap.put(listener, item);
  }

  public void removeAdvancedQuoteListener(AdvancedQuoteListener listener) {
    listenerMap.remove(listener);
  }

  public void startQuote() {
    // The flag keeps the inner listener from being registered twice and speedUp from being called
    // again; stopQuote clears it.
    if (!isQuoteStarted) {
      tradeMgr.addQuoteListener(listener);
      tradeMgr.getControlManager().getQSManager().speedUp();
    }
    isQuoteStarted = true;
  }

  public void stopQuote() {
    // Unregisters and calls resetSpeed only after a start, so stopping twice, or before any start,
    // only clears the flag.
    if (tradeMgr != null && isQuoteStarted) {
      tradeMgr.removeQuoteListener(listener);
      tradeMgr.getControlManager().getQSManager().resetSpeed();
    }
    isQuoteStarted = false;
  }

  private static class Item {
    final String sQSDescription;
    final ProductQuote quote;

    public Item(String sQSDescription, ProductQuote quote) {
      this.sQSDescription = sQSDescription;
      this.quote = quote;
    }
  }

  public static interface AdvancedQuoteListener {
    void onQuoteChange(ProductQuote quote);

    void onQuoteServerLost();

    void onQuoteServerResumed();
  }
}
