/*
 * Callback through which a ShellProcess reports its started, stopped and line-read events.
 */
package libs.epixx.util;

public interface ProcessListener
{
	public void handleProcessEvent(ProcessEvent event);
	
}
