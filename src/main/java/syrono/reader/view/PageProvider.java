package syrono.reader.view;

/**
 * A fragment that supplies its own action-bar view. MainActivity uses it as a ViewFactory.
 */
public interface PageProvider extends ViewFactory {}
