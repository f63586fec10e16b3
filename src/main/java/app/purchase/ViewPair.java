package app.purchase;

/**
 * Exposes the two views of a pair through separate getters.
 */
public interface ViewPair {
  SecondView getSecondView();

  FirstView getFirstView();
}
