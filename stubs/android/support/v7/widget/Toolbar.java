// Stand-in for appcompat-v7's Toolbar, which is served only as an AAR with resources.
// FileListActivity keeps a field of this type and never uses it.
package android.support.v7.widget;

public class Toolbar {
}
