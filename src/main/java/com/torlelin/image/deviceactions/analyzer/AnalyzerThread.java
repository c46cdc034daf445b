/*
 * Runs one analysis of one command by one CommandAnalyzer on a separate, named thread once the
 * thread is started.
 */
package com.torlelin.image.deviceactions.analyzer;

class AnalyzerThread extends Thread {
    final CommandAnalyzer analyzer;
    final AbstractCommand command;

     AnalyzerThread(AnalysisManager owner, String name, CommandAnalyzer analyzer,
			AbstractCommand command) {
		super(name);
		this.analyzer = analyzer;
		this.command = command;
	}

	/*
      * (non-Javadoc)
      * 
      * @see java.lang.Thread#run()
      */
     @Override
     public void run() {
         analyzer.analyze(command);
     }

}
