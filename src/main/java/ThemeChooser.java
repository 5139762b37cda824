/**
 * On draw, picks the active font size set by comparing level with the PageDecoder.sizes
 * thresholds.
 */
final class ThemeChooser extends Widget {
   private byte level;

   ThemeChooser(int level) {
      this.level = (byte)level;
      this.reset();
   }

   final void draw() {
      if(this.level >= PageDecoder.sizes[2]) {
         PageDecoder.activeFont = PageDecoder.selectFont(2, false);
      } else if(this.level == PageDecoder.sizes[1]) {
         PageDecoder.activeFont = PageDecoder.selectFont(1, false);
      } else {
         PageDecoder.activeFont = PageDecoder.selectFont(0, false);
      }

   }
}
