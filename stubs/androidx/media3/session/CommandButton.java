// Stand-in for AndroidX Media3's CommandButton (androidx.media3.session). The plain notification offers no buttons.
package androidx.media3.session;

public final class CommandButton {
    private CommandButton() {}
}
