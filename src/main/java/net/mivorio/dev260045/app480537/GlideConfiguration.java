package net.mivorio.dev260045.app480537;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Requests 32-bit ARGB bitmaps from Glide instead of a lower-memory format.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
