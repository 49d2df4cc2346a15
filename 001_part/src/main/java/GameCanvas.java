/*
 * Full-screen canvas that forwards painting and key input to the owning FifthGrader, reading and
 * writing its fields directly. paint copies the owner's off-screen image to the display and
 * overlays at most one of a paused screen, a closing-transition frame or a dialog, then clears the
 * owner's repaint flags. keyPressed turns raw key codes into the owner's action codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas
{
	private final FifthGrader owner;
    
    GameCanvas(final FifthGrader owner) {
        this.owner = owner;
        this.setFullScreenMode(true);
    }
    
    /**
     * Reports a fixed 320-pixel height whatever the device screen is, so any code calling
     * getHeight sees this value.
     */
    public final int getHeight() {
        return 320;
    }
    
    public final void paint(final Graphics graphics) {
        // Painting does nothing until the owner sets repaintPending, and the flags are cleared at
        // the end, so each request yields one paint.
        if (!this.owner.repaintPending) {
            return;
        }
        if (FifthGrader.screenBuffer != null) {
            // The clip is reset on the owner's gfx, not on the graphics passed in.
            this.owner.gfx.setClip(0, 0, this.owner.screenWidth, this.owner.screenHeight);
            graphics.drawImage(FifthGrader.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The overlays are exclusive and checked in this order, so pause wins over the
            // transition and the dialog.
            if (this.owner.paused) {
                this.owner.gameLoop.paintPaused(graphics);
            }
            else if (this.owner.transitionPhase == this.owner.phaseClosing) {
                this.owner.gameLoop.paintFrame(graphics);
            }
            else if (this.owner.dialogShown) {
                this.owner.gameLoop.paintDialog(graphics);
            }
        }
        // These resets run even when no buffer exists yet, so a pending request is consumed
        // without drawing.
        this.owner.needsRepaint = false;
        this.owner.repaintPending = false;
        this.owner.paintTimer = 0L;
    }
    
    public final void keyPressed(final int n) {
        this.owner.keyState = n;
        this.owner.keyAction = n;
        // Keys 2, 4, 6, 8 and both select keys keep their raw code as the action; other keys are
        // mapped through getGameAction, and if that throws, the raw code stays.
        if (n != Canvas.KEY_NUM2 && n != Canvas.KEY_NUM4 && n != Canvas.KEY_NUM6 && n != Canvas.KEY_NUM8 && n != this.owner.selectKeyA && n != this.owner.selectKeyB) {
            try {
                this.owner.keyAction = this.getGameAction(n);
            }
            catch (Exception ex) {}
        }
        // These checks run after the game-action mapping, so soft, back and select keys end with
        // the owner's own action code, and a later match overrides an earlier one if codes
        // coincide.
        if (n == this.owner.leftSoftKey) {
            this.owner.keyAction = this.owner.keyLeftSoft;
        }
        if (n == this.owner.rightSoftKey) {
            this.owner.keyAction = this.owner.keyRightSoft;
        }
        if (n == this.owner.backKeyA) {
            this.owner.keyAction = this.owner.keyBack;
        }
        if (n == this.owner.backKeyB) {
            this.owner.keyAction = this.owner.keyBack;
        }
        if (n == this.owner.selectKeyA) {
            this.owner.keyAction = this.owner.keyFire;
        }
        if (n == this.owner.selectKeyB) {
            this.owner.keyAction = this.owner.keyFire;
        }
    }
}
