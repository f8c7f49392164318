package me.dm7.barcodescanner.zxing;

public final class R {
   public static final class color {
      public static final int viewfinder_border = 2131165278;
      public static final int viewfinder_laser = 2131165279;
      public static final int viewfinder_mask = 2131165280;
   }

   public static final class id {
      public static final int camera_preview = 2131296430;
      public static final int view_finder_view = 2131296431;
   }

   public static final class integer {
      public static final int viewfinder_border_length = 2131361797;
      public static final int viewfinder_border_width = 2131361798;
   }

   public static final class layout {
      public static final int merge_camera_preview_view_finder = 2130968630;
   }
}
