package com.melvevio.supercat.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.melvevio.supercat.SuperCat;

/** Starts the game in a 1280x720 window, with the desktop keyboard as its text input. */
public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Super Cat");
        config.setWindowedMode(1280, 720);
        config.setForegroundFPS(60);
        SuperCat.textInput = new DesktopTextInput();
        new Lwjgl3Application(new SuperCat(1280, 720), config);
    }
}
