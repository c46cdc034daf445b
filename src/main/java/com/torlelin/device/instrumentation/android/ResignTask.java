package com.torlelin.device.instrumentation.android;

import java.util.concurrent.Callable;

 class ResignTask implements Callable<Boolean> {
     final FingerprintInstrumentation owner;
     ResignTask(FingerprintInstrumentation owner){
        this.owner = owner;
    }

    @Override
    public Boolean call(){
        owner.processAllSmali();
        return true;
    }


}
