/*
 * Replaces the injector's monkey device off the caller's thread. Any existing device is disposed
 * first, ignoring errors. A new ShellRunner is then built and the result logged. Errors are only
 * logged, so initMonkey judges the outcome by whether monkey is null after its join.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

final class MonkeyInitThread extends Thread {
    private MonkeyInjector injector;

    MonkeyInitThread(MonkeyInjector injector,  String name) {
        super(name);
        this.injector = injector;
    }

    @Override
    public final void run() {
    	try {
    		
    		if(injector.monkey!=null){
    			try{
    			injector.monkey.dispose();
    			injector.monkey =null;
    			}catch(Throwable t){}
    		}
    		// 60 * 1000 = 60000, the same figure initMonkey waits for in join.
    		injector.monkey = new ShellRunner(injector.device, injector.options, 60 * 1000);
    		MonkeyInjector._log.info("Monkey Init successfully");
    	} catch (Throwable e) {
    		 MonkeyInjector._log.error("Failed to init monkey", e);
    	}
    }
}
