/**
 * Animation data of the 320x240 build: parts, points, frames and sequences of one ANIM.pak entry,
 * read through Renderer's pak reader.
 */
public final class Sprite2 {
   // 6 bytes per part: bit 7 image flag and 7-bit image id, source x, y, width, height, unused.
   public short partCount;
   public byte[] partData = null;
   // 4 bytes per point: 13-bit part and 3-bit transform, dx, dy.
   public short pointCount;
   public byte[] pointData = null;
   // Running starts of each frame's points, with one end entry.
   public short offsetCount;
   public short[] pointOffsets = null;
   // 5 bytes per frame: 13-bit reference and 3 flip bits, duration or jump target, dx, dy.
   public short frameCount;
   public byte[] frameData = null;
   // Running starts of each sequence's frames, with one end entry.
   public short sequenceCount;
   public short[] sequenceOffsets = null;

   public Sprite2(int entry) {
      if(entry != -1) {
         load(entry);
      }
   }

   public final void release() {
      partCount = -1;
      partData = null;
      pointCount = -1;
      pointData = null;
      offsetCount = -1;
      pointOffsets = null;
      frameCount = -1;
      frameData = null;
      sequenceCount = -1;
      sequenceOffsets = null;
   }

   private boolean load(int entry) {
      Renderer.openResource("/ANIM.pak");
      Renderer.seekTo(entry);
      try {
         partCount = Renderer.readShort();
         partData = new byte[(partCount & 0xFFFF) * 6];
         if(Renderer.readBytes(partData, partData.length) != partData.length) {
            return false;
         }

         pointCount = Renderer.readShort();
         pointData = new byte[(pointCount & 0xFFFF) * 4];
         if(Renderer.readBytes(pointData, pointData.length) != pointData.length) {
            return false;
         }

         // Counts of points per frame and of frames per sequence are single bytes.
         offsetCount = Renderer.readShort();
         pointOffsets = new short[(offsetCount & 0xFFFF) + 1];
         for(int i = 1; i < pointOffsets.length; i++) {
            pointOffsets[i] = (short)((pointOffsets[i - 1] & 0xFFFF) + Renderer.readUnsignedByte());
         }

         frameCount = Renderer.readShort();
         frameData = new byte[(frameCount & 0xFFFF) * 5];
         if(Renderer.readBytes(frameData, frameData.length) != frameData.length) {
            return false;
         }

         sequenceCount = Renderer.readShort();
         sequenceOffsets = new short[(sequenceCount & 0xFFFF) + 1];
         for(int i = 1; i < sequenceOffsets.length; i++) {
            sequenceOffsets[i] = (short)((sequenceOffsets[i - 1] & 0xFFFF) + Renderer.readUnsignedByte());
         }

         return true;
      } catch (Exception ex) {
         return false;
      }
   }
}
