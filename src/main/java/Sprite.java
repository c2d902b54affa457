import javax.microedition.lcdui.Image;

/**
 * Animation player of the 320x240 build: plays the sequences of one Sprite2 and draws the parts of
 * its current frame from Renderer.spriteFrames.
 */
public final class Sprite {
   public Sprite2 sprite = null;
   // Variant index into the image table.
   public byte style = 0;
   // Set once the sequence has played to its end; paint then draws nothing until setSequence.
   public boolean idle = false;
   // Width of the first part of the frame chosen by measureFrame.
   public int frameWidth;
   // Image of the part drawn last.
   public Image partImage;
   public short animIndex;
   public short frameIndex;
   public short frameLimit;
   public int tickAccum;
   public short steps;
   // Steps of 40 ms to show the current frame, -1 to hold it.
   public short stepLimit;
   public short pointStart;
   public short pointEnd;

   public final void paint(int x, int y) {
      if(idle) {
         return;
      }

      byte[] frames = sprite.frameData;
      byte[] points = sprite.pointData;
      byte[] parts = sprite.partData;
      for(int cursor = pointStart; cursor < pointEnd; cursor++) {
         int partId = (points[cursor * 4] & 0xFF | (points[cursor * 4 + 1] & 0xFF) << 8) & 8191;
         int flags = (frames[frameIndex * 5 + 1] & 0xFF) >> 5;
         int transform = (points[cursor * 4 + 1] & 0xFF) >> 5;
         int posX = x + frames[frameIndex * 5 + 3] + points[cursor * 4 + 2];
         int posY = y + frames[frameIndex * 5 + 4] + points[cursor * 4 + 3];
         // Flips mirror the point offset about the frame origin and toggle the part's transform.
         if((flags & 1) != 0) {
            posX = x + frames[frameIndex * 5 + 3] - points[cursor * 4 + 2] - (parts[partId * 6 + 3] & 0xFF);
            transform ^= 1;
         }

         if((flags & 2) != 0) {
            posY = y + frames[frameIndex * 5 + 4] - points[cursor * 4 + 3] - (parts[partId * 6 + 4] & 0xFF);
            transform ^= 2;
         }

         // Bit 7 of the part's first byte marks a part with an image; the low 7 bits give its
         // image, stored at spriteFrames[id + 40].
         if((parts[partId * 6] & 0x80) != 0) {
            partImage = Renderer.spriteFrames[(parts[partId * 6] & 0x7F) + 40][style];
            Renderer.drawClippedRegion(partImage, parts[partId * 6 + 1] & 0xFF, parts[partId * 6 + 2] & 0xFF,
                  parts[partId * 6 + 3] & 0xFF, parts[partId * 6 + 4] & 0xFF, Renderer.flipTransforms[transform], posX, posY, 20);
         }
      }

      // The frame delta of the game loop is counted in 40 ms steps.
      tickAccum += Renderer.frameMs;
      while(tickAccum > 40) {
         steps++;
         tickAccum -= 40;
      }

      if(stepLimit != -1 && steps > stepLimit) {
         if(++frameIndex < frameLimit) {
            loadFrame();
         } else {
            // The last frame stays the current one.
            frameIndex--;
            idle = true;
         }
      }
   }

   // Starts sequence seq at its first frame.
   public final void setSequence(int seq) {
      idle = false;
      animIndex = (short)seq;
      frameIndex = (short)(sprite.sequenceOffsets[animIndex] & 0xFFFF);
      frameLimit = (short)(sprite.sequenceOffsets[animIndex + 1] & 0xFFFF);
      loadFrame();
   }

   // Shows frame index of the current sequence.
   public final void showFrame(int index) {
      frameIndex = (short)((sprite.sequenceOffsets[animIndex] & 0xFFFF) + index);
      loadFrame();
   }

   public final void measureFrame(int index) {
      showFrame(index);
      int partId = (sprite.pointData[pointStart * 4] & 0xFF | (sprite.pointData[pointStart * 4 + 1] & 0xFF) << 8) & 8191;
      frameWidth = sprite.partData[partId * 6 + 3] & 0xFF;
   }

   private void loadFrame() {
      int frameRef = (sprite.frameData[frameIndex * 5] & 0xFF | (sprite.frameData[frameIndex * 5 + 1] & 0xFF) << 8) & 8191;
      // Reference 8191 jumps to the frame of the sequence given in the third byte.
      if(frameRef == 8191) {
         frameIndex = (short)((sprite.sequenceOffsets[animIndex] & 0xFFFF) + (sprite.frameData[frameIndex * 5 + 2] & 0xFF));
         frameRef = (sprite.frameData[frameIndex * 5] & 0xFF | (sprite.frameData[frameIndex * 5 + 1] & 0xFF) << 8) & 8191;
      }

      steps = 0;
      tickAccum = 0;
      pointStart = (short)(sprite.pointOffsets[frameRef] & 0xFFFF);
      pointEnd = (short)(sprite.pointOffsets[frameRef + 1] & 0xFFFF);
      // A duration of 0 holds the frame; others are halved into 40 ms steps.
      stepLimit = (short)(sprite.frameData[frameIndex * 5 + 2] & 0xFF);
      if(stepLimit == 0) {
         stepLimit = -1;
      } else {
         stepLimit /= 2;
      }
   }
}
