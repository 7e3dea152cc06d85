/* Stand-in for CircleProgressView's TextMode (at.grabner.circleprogress), which no registry here serves. */
package at.grabner.circleprogress;

public enum TextMode { TEXT, PERCENT, VALUE }
