package com.meltatra.im.client.swing.communicator;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/* BaseTreeNode은 트리의 노드로서 모든 트리의 노드는 이 노드에서 파생한다.
 * 이 Base 노드에는 정의된 기본 아이콘이나 기본 네임들이 없지만 단지 Default 노드가 바뀌었을 때 Tree가
 * 반응할 수 있는 방법만 제공한다.
 * BaseTreeNode is the base for tree. All the node in the tree derives from it.
 * There are no default icon/values defined in this base node, but it just provides a way to Tree to react when
 * some default node changes.
 */
public class BaseTreeNode extends DefaultMutableTreeNode
{

    /**
     * Subclasses override these getters; the base node supplies an empty name and no tooltip or
     * icons.
     */
    public String getName() {
        return "";
    }
    
    public String getToolTip() {
        return null;
    }
    
    public Icon getOpenIcon() {
        return null;
    }

    public Icon getClosedIcon() {
        return null;
    }

    public Icon getLeafIcon() {
        return null;
    }
    
    /**
     * Does nothing here; subclasses supply any refresh.
     */
    public void reload() {
    }

    /**
     * Hands this node to the visitor, which sees it through its BaseTreeNode type.
     */
    public void accept(TreeNodeVisitor visitor) {
        visitor.visit(this);
    }
}
