// Stand-in for the GreedyGame ads SDK (not served): an ad's render template. The stand-in renders
// no templates, so it carries nothing.
package models;

public class Template {
}
