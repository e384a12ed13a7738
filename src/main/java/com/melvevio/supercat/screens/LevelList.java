package com.melvevio.supercat.screens;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.SeasonPass;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

/* Level select screen: a 2000x900 background image scaled to the screen
   height, with 12 level cards in a 4x3 grid, the VULKAN card and a back zone.
   - unlocked levels: tappable, with a stars badge.
   - locked levels: dimmed card with a lock drawn over the slot, not tappable.
   - best times (world record and own) fetched from /bests and drawn on the
     unlocked cards. */
public class LevelList extends StageGame {

    // ===== image -> screen mapping =====
    private static final float IMG_W = 2000f, IMG_H = 900f;
    /**
     * Image-to-screen mapping: screen x = imgX + image x * scale. imgX goes negative when the
     * scaled image is wider than the screen, so its sides are cropped.
     */
    private float imgX, scale;
    /**
     * Card grid in image pixels, y measured down from the image top. Card i sits at column i%4,
     * row i/4; for i=5, x = 524+246.7 = 770.7 and y = 101+171.5 = 272.5.
     */
    private static final float CARD_X0 = 524f, CARD_Y0 = 101f;
    private static final float CARD_DX = 246.7f, CARD_DY = 171.5f;
    private static final float CARD_W = 237f, CARD_H = 140f;

    // VULKAN card zone = { x, y, width, height } in image coordinates
    private static final float[] VULKAN_ZONE = {516f, 627f, 515f, 190f};

    // ===== world bests =====
    private final IntIntMap world = new IntIntMap();  // level -> fastest ms (all players)

    /**
     * Set just before call(ON_SELECT): 1..12 for grid cards, 13 for the open VULKAN card.
     */
    private int selectedId;

    public static final int ON_BACK = 1;
    public static final int ON_SELECT = 2;
    public static final int ON_RATE_BUTTON = 3;
    public static final int ON_VULKAN = 4;  // locked VULKAN card tapped

    private static final float[] BACK_ZONE = {510f, 25f, 150f, 95f};

    private float sx(float ix){ return imgX + ix*scale; }
    /**
     * Returns the screen y of an image y, so an actor's bottom-left needs sy(top + height).
     */
    private float sy(float imgY){ return (IMG_H-imgY)*scale; }  // y-down -> bottom-up

    @Override protected void create() {
        // background image is 2000x900 -> scaled to height, centered
        scale = getHeight()/IMG_H;
        // A 1280x720 screen gives scale 0.8, a 1600-wide image and imgX = -160.
        imgX = (getWidth() - IMG_W*scale)/2f;

        Image bg = WildUI.background(getWidth(),getHeight());
        if(bg!=null) addBackground(bg,false,false);

        Image panel = WildUI.image("images/ui/select_level_v4.jpg",
            IMG_W*scale, getHeight());
        // Never takes touches; taps go to the zone actors.
        if(panel!=null){ panel.setPosition(imgX, 0); panel.setTouchable(Touchable.disabled); addChild(panel); }

        // Levels 1..prog are unlocked; prog 0 locks every card.
        int prog = SuperCat.data.getProgress();

        // unlocked levels are tappable and show stars; locked ones are dimmed with a lock
        for(int i=0;i<12;i++){
            final int id = i+1;
            float cx = CARD_X0 + (i%4)*CARD_DX;
            float cy = CARD_Y0 + (i/4)*CARD_DY;

            if(id <= prog){
                zone(cx,cy,CARD_W,CARD_H, new Runnable(){ public void run(){
                    selectedId = id; SuperCat.media.playSound("button.mp3"); call(ON_SELECT);
                }});
                badge(id, cx, cy);
            } else {
                Image dim = WildUI.patchFile("images/ui/card_empty.png", 26, CARD_W*scale, scale*CARD_H);
                if(dim!=null){
                    // cy is the card's top, so CARD_H+cy is its bottom edge.
                    dim.setPosition(sx(cx), sy(CARD_H+cy));
                    dim.setColor(0.18f, 0.2f, 0.24f, 0.52f);
                    dim.setTouchable(Touchable.disabled);
                    addChild(dim);
                }
                // The lock is 47.6 image px square, centered at 118.5 (half of CARD_W) across and
                // 56 down the card.
                float ls = scale*47.600002f;
                Image lock = WildUI.image("images/ui/lock.png", ls, ls);
                if(lock!=null){
                    lock.setPosition(sx(cx+118.5f) - ls/2f, sy(cy+56) - ls/2f);
                    lock.setTouchable(Touchable.disabled);
                    addChild(lock);
                }
            }
        }

        vulkanCard();

        // live world records (not in the art)
        askBests();

        // back button
        zone(BACK_ZONE[0],BACK_ZONE[1],BACK_ZONE[2],BACK_ZONE[3], new Runnable(){ public void run(){
            SuperCat.media.playSound("button.mp3"); call(ON_BACK);
        }});
    }

    // ===== VULKAN card =====
    private void vulkanCard(){
        final boolean open = SeasonPass.vulkanOpen();
        float vx = VULKAN_ZONE[0], vy = VULKAN_ZONE[1];
        float vw = VULKAN_ZONE[2], vh = VULKAN_ZONE[3];

        // locked look: dimmed card with a lock; the open look is in the background image
        if(!open){
            Image dim = WildUI.patchFile("images/ui/card_empty.png", 26, vw*scale, scale*vh);
            if(dim!=null){
                dim.setPosition(sx(vx), sy(vy+vh));
                dim.setColor(0.14f, 0.14f, 0.18f, 0.55f);
                dim.setTouchable(Touchable.disabled);
                addChild(dim);
            }
            // The lock is 42% of the card height.
            float ls = 0.42f*vh*scale;
            Image lock = WildUI.image("images/ui/lock.png", ls, ls);
            if(lock!=null){
                // The lock's bottom edge sits 72% down the card, so it covers from 30% to 72%.
                lock.setPosition(sx(vw/2f+vx) - ls/2f, sy(0.72f*vh+vy));
                lock.setTouchable(Touchable.disabled);
                addChild(lock);
            }
        }

        // tap -> start the first VULKAN level when open, otherwise report the locked tap
        zone(vx,vy,vw,vh, new Runnable(){ public void run(){
            SuperCat.media.playSound("button.mp3");
            if(open){ selectedId = SeasonPass.VULKAN_LEVEL; call(ON_SELECT); }
            else     { call(ON_VULKAN); }
        }});
    }

    // ===== live world records =====
    /** GET /bests -> {"bests":{"1":ms,...}} fastest per level. */
    private void askBests(){
        // The request is skipped only when the player is neither logged in nor holding a token.
        if(!Session.loggedIn() && Session.token==null) return;
        Net.get("/bests", Net.map("token", Session.token), new Net.Cb(){
            public void done(boolean ok, JsonValue r, String e){
                if(!ok || r==null) return;
                JsonValue b = r.get("bests");  if(b==null) return;
                for(JsonValue n=b.child;n!=null;n=n.next){
                    // Entries with a non-numeric name or value are skipped one at a time; a
                    // repeated level overwrites the earlier one.
                    try{ world.put(Integer.parseInt(n.name), n.asInt()); }catch(Exception ig){}
                }
                // Times appear only once the response arrives; on failure no card shows a time.
                drawTimes();
            }
        });
    }

    /** Shows the best times (world record and your own) on every unlocked card.
     *  Locked cards show nothing. */
    private void drawTimes(){
        int prog = SuperCat.data.getProgress();
        for(int i=0;i<12;i++){
            int id=i+1; if(id>prog) continue;            // only unlocked levels
            int mine = SuperCat.data.getBestTime(id);
            int wr   = world.get(id,0);
            if(mine<=0 && wr<=0) continue;
            String s="";
            // fmt gives tenths of a second: 12345 ms -> "12.3", 12350 ms -> "12.4".
            if(wr>0) s="WR "+fmt(wr);
            if(mine>0) s=s+(s.length()>0?"   ":"")+"you "+fmt(mine);
            if(s.length()==0) continue;
            float cx = CARD_X0 + (i%4)*CARD_DX;
            float cy = CARD_Y0 + (i/4)*CARD_DY;
            Label lb = WildUI.label(s, SuperCat.fontOut, WildUI.WHITE);
            lb.setFontScale(0.3f);
            lb.pack(); lb.setTouchable(Touchable.disabled);
            // The label's bottom sits 24 image px below the card top.
            lb.setPosition(sx(cx + 10), sy(cy + 24));   // top-left, just inside the card
            addChild(lb);
        }
    }
    // milliseconds -> seconds with one decimal, rounded
    private static String fmt(int ms){ int t=(ms+50)/100; return (t/10)+"."+(t%10); }

    /**
     * Invisible touch area given in image coordinates; it plays no sound itself, so each Runnable
     * plays its own.
     */
    private void zone(final float ix, final float iy, final float iw, final float ih, final Runnable r){
        Actor a = new Actor();
        a.setBounds(sx(ix), sy(iy+ih), iw*scale, ih*scale);
        a.setTouchable(Touchable.enabled);
        a.addListener(new ClickListener(){ public void clicked(InputEvent ev,float x,float y){ r.run(); } });
        addChild(a);
    }

    private void badge(int id, float cx, float cy){
        int packed = SuperCat.data.getStars(id);
        // The three decimal digits of packed each count as a star: 111 -> 3, 101 -> 2, 10 -> 1.
        int stars = (packed>=100?1:0)+((packed%100)>=10?1:0)+((packed%10)>0?1:0);
        if(stars<=0) return;
        Image s = WildUI.image("images/ui/star_on.png", 26*scale, 26*scale);
        if(s!=null){ s.setPosition(sx(cx+CARD_W-42),sy(cy+34)); s.setTouchable(Touchable.disabled); addChild(s); }
        Label l = WildUI.label(String.valueOf(stars), SuperCat.fontOut, WildUI.WHITE);
        l.setFontScale(0.42f); l.pack(); l.setTouchable(Touchable.disabled); l.setPosition(sx(cx+CARD_W-16),sy(cy+32)); addChild(l);
    }


    public int getSelectedId(){ return selectedId; }

    @Override public boolean keyDown(int keycode){ if(keycode==com.badlogic.gdx.Input.Keys.BACK||keycode==com.badlogic.gdx.Input.Keys.ESCAPE){ call(ON_BACK); SuperCat.media.playSound("button.mp3"); return true;} return super.keyDown(keycode); }
    @Override public boolean scrolled(float amountX, float amountY){ return false; }
    /**
     * A cancelled touch is handled like a normal release.
     */
    @Override public boolean touchCancelled(int screenX,int screenY,int pointer,int button){ return touchUp(screenX,screenY,pointer,button); }
}
