/*
 * Per-platform table of touch handlers that TouchAction selects from by device type. Each constant
 * holds one shared handler instance per action kind. Android's release and wait use single-touch
 * calls and ignore the finger index. iOS release and wait pass the index to the multi-touch calls.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;

import java.util.function.BiConsumer;

enum TouchActionType {
    /**
     * The arguments follow the constructor order, so the fifth handler is longPress, not press.
     */
    ANDROID(new TouchPressCommand(),
            (controllerInterface, index) -> controllerInterface.touchUp(),
            (ci, ms, index) -> ci.sleep(ms),
            new TouchMoveCommand(),
            new TouchDownCommand(),
            new TouchTapCommand()),
    IOS(new MultiTouchPressCommand(),
            ControllerInterface::multiTouchUp,
            ControllerInterface::multiWait,
            new MultiTouchMoveCommand(),
            new MultiTouchDownCommand(),
            new MultiTouchTapCommand());

    final BaseTapCommand press;
    final BiConsumer<ControllerInterface, Integer> release;
    final WaitHandler wait;
    final BaseTapCommand moveTo;
    final BaseTapCommand longPress;
    final BaseTapCommand tap;


    TouchActionType(BaseTapCommand press,
                    BiConsumer<ControllerInterface, Integer> release,
                    WaitHandler wait, BaseTapCommand moveTo,
                    BaseTapCommand longPress,
                    BaseTapCommand tap) {
        this.press = press;
        this.release = release;
        this.wait = wait;
        this.moveTo = moveTo;
        this.longPress = longPress;
        this.tap = tap;
    }

    static TouchActionType fromDeviceType(DeviceType type) {
        // Any device type other than ANDROID, null included, maps to IOS.
        return type == DeviceType.ANDROID ? TouchActionType.ANDROID : TouchActionType.IOS;
    }
}
