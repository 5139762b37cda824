    /**
     * Bounds are inclusive: right and bottom are the last covered pixel. left and right are
     * shorts, so x values outside -32768..32767 wrap on the cast, while top and bottom are ints.
     */
    final class Rect{

	  short left;
	  int top;
	  short right;
	  int bottom;
	
	/**
	 * All fields start at 0, so width() and height() return 1, not 0.
	 */
	Rect()
	  {
	  }

	  ///////////////////////////////////////////////////////////////
	  //a constructor
	  ///////////////////////////////////////////////////////////////
	  Rect(Rect r)
	  {
		this.left = r.left;
		this.top = r.top;
		this.right = r.right;
		this.bottom = r.bottom;
	  }

	  Rect(int x, int y, int width, int height)
	  {
		this.left = (short)x;
		this.top = y;
                // Example: x=10 and width=5 give right=14. A width of 0 gives right=left-1, and
                // width() then returns 0.
                this.right = (short)(left+width-1);
                this.bottom = top+height-1;
	  }

	  ///////////////////////////////////////////////////////////////
	  //set
	  ///////////////////////////////////////////////////////////////
	  final void set(int x, int y, int width, int height)
	  {
		this.left = (short)x;
		this.top = y;
		this.right = (short)(left+width-1);
                this.bottom = top+height-1;
	  }
	  ///////////////////////////////////////////////////////////////
	  //offsetX
	  ///////////////////////////////////////////////////////////////
	  final void shiftX(int distance)
	  {
		// Subtracts, so a positive distance moves the rect left. The compound assignment narrows
		// to short without a warning.
		this.left-=distance;
		this.right-=distance;
	  }
	  ///////////////////////////////////////////////////////////////
	  //offsetY
	  ///////////////////////////////////////////////////////////////
	  final void shiftY(int distance)
	  {
		this.top-=distance;
		this.bottom-=distance;
	  }

	  ///////////////////////////////////////////////////////////////
	  //setRight
	  ///////////////////////////////////////////////////////////////
	  final void setRight(int width)
	  {
		this.right=(short)(left+width-1);
	  }

	  ///////////////////////////////////////////////////////////////
	  //setBottom
	  ///////////////////////////////////////////////////////////////
	  final void setBottom(int height)
	  {
		this.bottom=top+height-1;
	  }

	  ///////////////////////////////////////////////////////////////
	  //width
	  ///////////////////////////////////////////////////////////////
	  final int width()
	  {
		return this.right-this.left+1;
	  }

	  ///////////////////////////////////////////////////////////////
	  //height
	  ///////////////////////////////////////////////////////////////
	  final int height()
	  {
                return this.bottom-this.top+1;
	  }

	  ///////////////////////////////////////////////////////////////
	  //overlapArea
	  ///////////////////////////////////////////////////////////////
	  //calculate the overlap area between two rectnges if they r overlapped
	  //zero will be returned while they r not
	  final int overlapArea(Widget widget)
	  {
	 	// Uses the widget's bounds with the same inclusive rule. Example: this spans 0..9 and the
	 	// widget spans 5..14, so x=5 and w=9-5+1=5.
	 	int w;
		int h;
		//find the beginning x & y of the overlap part
		int x=Math.max(this.left,widget.left);
		int y=Math.max(this.top,widget.top);
		//find the width & hieght of the overlap part
		if (this.right<=widget.right)
			w=this.right-x+1;
		else
			w=widget.right-x+1;

                if (this.bottom<=widget.bottom)
			h=this.bottom-y+1;
		else
			h=widget.bottom-y+1;

                // Rects that are apart, or that touch with no shared pixel, give w or h <= 0 and
                // count as 0.
                if (w <=0 || h <= 0)
                        return 0;
                else
			return w*h;
	  }

	  ///////////////////////////////////////////////////////////////
	  //overlapArea
	  ///////////////////////////////////////////////////////////////
	  //calculate the overlap area between two rectnges if they r overlapped
	  //zero will be returned while they r not
	  final int overlapArea(Rect r)
	  {
	 	// Same computation as the Widget overload, with a Rect as the other side.
	 	int w;
		int h;
		//find the beginning x & y of the overlap part
		int x=Math.max(this.left,r.left);
		int y=Math.max(this.top,r.top);
		//find the width & hieght of the overlap part
		if (this.right<=r.right)
			w=this.right-x+1;
		else
			w=r.right-x+1;

                if (this.bottom<=r.bottom)
			h=this.bottom-y+1;
		else
			h=r.bottom-y+1;

                if (w <=0 || h <= 0)
                        return 0;
                else
			return w*h;
	  }

	}
