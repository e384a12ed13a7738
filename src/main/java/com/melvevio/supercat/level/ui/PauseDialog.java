/*
 * Builds the pause dialog: a 610 by 340 background titled PAUSED, a QUIT button at the content's
 * left edge with code QUIT, a RESUME button at its right edge with code RESUME, and a SoundBtn.
 */
package com.melvevio.supercat.level.ui;

import com.melvevio.supercat.SoundBtn;

public class PauseDialog extends Dialog
{
    public static final int RESUME = 1;
    public static final int QUIT = 2;

    public PauseDialog(float screen_width, float screen_height)
    {
        super(screen_width,screen_height);

        setBgSize(610,340);
        titleText("PAUSED");

        button("QUIT",contentX,contentY,190,60,false,QUIT);
        button("RESUME",contentX + contentWidth - 190,contentY,190,60,true,RESUME);

        SoundBtn sb = new SoundBtn();
        addActor(sb);

        // The SoundBtn is centred across the content width and placed at contentY + 110, above the
        // 60-high buttons.
        sb.setX(contentX + (contentWidth - sb.getWidth())/2);
        sb.setY(contentY + 110);
    }
}
