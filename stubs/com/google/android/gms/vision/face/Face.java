// Stand-in for Play services vision's Face (play-services-vision is not served here): a face that a detector found.
package com.google.android.gms.vision.face;

public class Face {
}
