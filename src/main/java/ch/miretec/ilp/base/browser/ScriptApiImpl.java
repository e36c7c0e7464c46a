/*
 * Joins JsUiBridge to ScriptApi; its constructor only forwards the store.
 */
package ch.miretec.ilp.base.browser;

public class ScriptApiImpl extends JsUiBridge implements ScriptApi
{
	public ScriptApiImpl(ResourceStore store) { super(store);}
       
}
