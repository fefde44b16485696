/*
 * A marker interface narrowing Readable without adding any members.
 */
package app.briteria;

public interface ReadableSub extends Readable {

}
