package syrono.reader.view;

/**
 * This interface indicates that the view that implements it has its title defined.
 */
public interface TitleProvider {
  /**
   * Returns the title of this view
   */
  String getTitle();
}
