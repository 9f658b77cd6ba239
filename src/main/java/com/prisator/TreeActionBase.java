package com.prisator;

import javax.swing.tree.TreePath;

/**
 * All three node hooks are empty here, so a subclass overrides only the ones it needs.
 */
public abstract class TreeActionBase extends InputFormActionListener {
	
	public TreeActionBase(com.app.common.swing.AppFrame app) {
		super(app);
	}

	public void handleNode(BaseForm bForm, TreeFormPanel treeForm,
			TreePath selectedPath,
			Boolean actionType) {

	}

	public void handleNodeWithTwoFlags(BaseForm bForm,
			TreeFormPanel treeForm, TreePath selectedPath, Boolean actionType,
			Boolean successFlag) {

	}

	public void handleNodeWithThreeFlags(BaseForm bForm,
			TreeFormPanel treeForm, TreePath selectedPath,
			Boolean actionType, Boolean successFlag,
			Boolean treeUpdateNeededFlag) {

	}

	
}
