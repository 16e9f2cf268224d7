/*
 * Compiles two Java source texts at run time through the shared cached compiler in CompilerUtils
 * and prints a message to standard output when a load fails. One StringBuffer is filled with the
 * first source, which declares a package and a public class holding an empty static method and an
 * empty nested static class, and that text is loaded under its fully qualified name. The buffer is
 * then replaced by a second source, a linked integer list with a nested node class. The shared
 * compiler field is swapped for a new CachedCompiler before that source is loaded. Each load has
 * its own handlers, so the second attempt runs whatever happened to the first.
 */
package net.openhft.compiler;

import java.util.Map;

public class Runner {
    public static void main(String[] args) {
        // The buffer is reassigned rather than cleared before the second source is built, so
        // nothing from the first text leaks into the second.
        StringBuffer s = new StringBuffer();
        // No newline follows the package statement, which Java accepts because the semicolon
        // already ends it; the package named here must be the prefix of the name given to the
        // loader below.
        s.append("package com.practiceit;");
        // The public class name must equal the simple part of the loaded name, or the compiled
        // class cannot be found under that name.
        s.append("public class Fuck {\n");
        s.append("public static void method() { }\n");
        // The nested class compiles to a separate class whose binary name is the outer name, a
        // dollar sign and the inner name; only the outer class is requested by name here.
        s.append("public static class Shit { }\n");
        s.append("}");

        try {
            // The fully qualified name, package plus class, tells the loader which compiled class
            // to return; any value returned is discarded, so only whether the call throws matters
            // here.
            CompilerUtils.CACHED_COMPILER.loadFromJava("com.practiceit.Fuck", s.toString());
        } catch (ClassNotFoundException e) {
            // Printing a fixed message and continuing lets the second compilation run even when
            // the first class cannot be loaded.
            System.out.println("Class not found");
        } catch (InMemoryCompilerException e) {
            // Only a fixed message is printed for a compile failure here; the error details are
            // left unread, unlike in the second load's handler.
            System.out.println("Comp not found");
        }

        // The second source has no package statement, so its class sits in the default package.
        // Each ListNode registers itself in the static ALL_NODES list. Both text methods first
        // clear the visited and cycle flags on every registered node, then walk with __gotoNext,
        // which marks nodes visited and flags a successor that was already visited. The walk stops
        // at the first repeated node. Example: nodes 1 and 2 with 2 linking back to 1 give "front
        // -> [1] -> [2] -> [1] (cycle!)" with no trailing slash. Because equals compares these
        // strings, lists with the same name and values compare equal.
        s = new StringBuffer();
        s.append("import java.util.*;\n" + 
        		"\n" + 
        		"// A LinkedIntListAttempt object can be used to store a list of integers.\n" + 
        		"public class LinkedIntListAttempt {\n" + 
        		"	private ListNode front;   // node holding first value in list (null if empty)\n" + 
        		"	private String name = \"front\";   // string to print for front of list\n" + 
        		"	\n" + 
        		"	// Constructs an empty list.\n" + 
        		"	public LinkedIntListAttempt() {\n" + 
        		"		front = null;\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Constructs a list containing the given elements.\n" + 
        		"	// For quick initialization via Practice-It test cases.\n" + 
        		"	public LinkedIntListAttempt(int... elements) {\n" + 
        		"		this(\"front\", elements);\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	public LinkedIntListAttempt(String name, int... elements) {\n" + 
        		"		this.name = name;\n" + 
        		"		if (elements.length > 0) {\n" + 
        		"			front = new ListNode(elements[0]);\n" + 
        		"			ListNode current = front;\n" + 
        		"			for (int i = 1; i < elements.length; i++) {\n" + 
        		"				current.next = new ListNode(elements[i]);\n" + 
        		"				current = current.next;\n" + 
        		"			}\n" + 
        		"		}\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Constructs a list containing the given front node.\n" + 
        		"	// For quick initialization via Practice-It ListNode test cases.\n" + 
        		"	private LinkedIntListAttempt(String name, ListNode front) {\n" + 
        		"		this.name  = name;\n" + 
        		"		this.front = front;\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Appends the given value to the end of the list.\n" + 
        		"	public void add(int value) {\n" + 
        		"		if (front == null) {\n" + 
        		"			front = new ListNode(value, front);\n" + 
        		"		} else {\n" + 
        		"			ListNode current = front;\n" + 
        		"			while (current.next != null) {\n" + 
        		"				current = current.next;\n" + 
        		"			}\n" + 
        		"			current.next = new ListNode(value);\n" + 
        		"		}\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Inserts the given value at the given index in the list.\n" + 
        		"	// Precondition: 0 <= index <= size\n" + 
        		"	public void add(int index, int value) {\n" + 
        		"		if (index == 0) {\n" + 
        		"			front = new ListNode(value, front);\n" + 
        		"		} else {\n" + 
        		"			ListNode current = front;\n" + 
        		"			for (int i = 0; i < index - 1; i++) {\n" + 
        		"				current = current.next;\n" + 
        		"			}\n" + 
        		"			current.next = new ListNode(value, current.next);\n" + 
        		"		}\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	public boolean equals(Object o) {\n" + 
        		"		if (o instanceof LinkedIntListAttempt) {\n" + 
        		"			LinkedIntListAttempt other = (LinkedIntListAttempt) o;\n" + 
        		"			return toString().equals(other.toString());   // hackish\n" + 
        		"		} else {\n" + 
        		"			return false;\n" + 
        		"		}\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Returns the integer at the given index in the list.\n" + 
        		"	// Precondition: 0 <= index < size\n" + 
        		"	public int get(int index) {\n" + 
        		"		ListNode current = front;\n" + 
        		"		for (int i = 0; i < index; i++) {\n" + 
        		"			current = current.next;\n" + 
        		"		}\n" + 
        		"		return current.data;\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Removes the value at the given index from the list.\n" + 
        		"	// Precondition: 0 <= index < size\n" + 
        		"	public void remove(int index) {\n" + 
        		"		if (index == 0) {\n" + 
        		"			front = front.next;\n" + 
        		"		} else {\n" + 
        		"			ListNode current = front;\n" + 
        		"			for (int i = 0; i < index - 1; i++) {\n" + 
        		"				current = current.next;\n" + 
        		"			}\n" + 
        		"			current.next = current.next.next;\n" + 
        		"		}\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Returns the number of elements in the list.\n" + 
        		"	public int size() {\n" + 
        		"		int count = 0;\n" + 
        		"		ListNode current = front;\n" + 
        		"		while (current != null) {\n" + 
        		"			count++;\n" + 
        		"			current = current.next;\n" + 
        		"		}\n" + 
        		"		return count;\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Returns a text representation of the list, giving\n" + 
        		"	// indications as to the nodes and link structure of the list.\n" + 
        		"	// Detects student bugs where the student has inserted a cycle\n" + 
        		"	// into the list.\n" + 
        		"	public String toFormattedString() {\n" + 
        		"		ListNode.clearCycleData();\n" + 
        		"		\n" + 
        		"		String result = this.name;\n" + 
        		"		\n" + 
        		"		ListNode current = front;\n" + 
        		"		boolean cycle = false;\n" + 
        		"		while (current != null) {\n" + 
        		"			result += \" -> [\" + current.data + \"]\";\n" + 
        		"			if (current.cycle) {\n" + 
        		"				result += \" (cycle!)\";\n" + 
        		"				cycle = true;\n" + 
        		"				break;\n" + 
        		"			}\n" + 
        		"			current = current.__gotoNext();\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		if (!cycle) {\n" + 
        		"			result += \" /\";\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		return result;\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Returns a text representation of the list.\n" + 
        		"	public String toString() {\n" + 
        		"		return toFormattedString();\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	// Returns a shorter, more \"java.util.LinkedList\"-like text representation of the list.\n" + 
        		"	public String toStringShort() {\n" + 
        		"		ListNode.clearCycleData();\n" + 
        		"		\n" + 
        		"		String result = \"[\";\n" + 
        		"		\n" + 
        		"		ListNode current = front;\n" + 
        		"		boolean cycle = false;\n" + 
        		"		while (current != null) {\n" + 
        		"			if (result.length() > 1) {\n" + 
        		"				result += \", \";\n" + 
        		"			}\n" + 
        		"			result += current.data;\n" + 
        		"			if (current.cycle) {\n" + 
        		"				result += \" (cycle!)\";\n" + 
        		"				cycle = true;\n" + 
        		"				break;\n" + 
        		"			}\n" + 
        		"			current = current.__gotoNext();\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		if (!cycle) {\n" + 
        		"			result += \"]\";\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		return result;\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	\n" + 
        		"	// ListNode is a class for storing a single node of a linked list.  This\n" + 
        		"	// node class is for a list of integer values.\n" + 
        		"	// Most of the icky code is related to the task of figuring out\n" + 
        		"	// if the student has accidentally created a cycle by pointing a later part of the list back to an earlier part.\n" + 
        		"	\n" + 
        		"	private static class ListNode {\n" + 
        		"		private static final List<ListNode> ALL_NODES = new ArrayList<ListNode>();\n" + 
        		"		\n" + 
        		"		public static void clearCycleData() {\n" + 
        		"			for (ListNode node : ALL_NODES) {\n" + 
        		"				node.visited = false;\n" + 
        		"				node.cycle = false;\n" + 
        		"			}\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		public int data;          // data stored in this node\n" + 
        		"		public ListNode next;     // link to next node in the list\n" + 
        		"		public boolean visited;   // has this node been seen yet?\n" + 
        		"		public boolean cycle;     // is there a cycle at this node?\n" + 
        		"		\n" + 
        		"		// post: constructs a node with data 0 and null link\n" + 
        		"		public ListNode() {\n" + 
        		"			this(0, null);\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		// post: constructs a node with given data and null link\n" + 
        		"		public ListNode(int data) {\n" + 
        		"			this(data, null);\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		// post: constructs a node with given data and given link\n" + 
        		"		public ListNode(int data, ListNode next) {\n" + 
        		"			ALL_NODES.add(this);\n" + 
        		"			this.data = data;\n" + 
        		"			this.next = next;\n" + 
        		"			this.visited = false;\n" + 
        		"			this.cycle = false;\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		public ListNode __gotoNext() {\n" + 
        		"			return __gotoNext(true);\n" + 
        		"		}\n" + 
        		"		\n" + 
        		"		public ListNode __gotoNext(boolean checkForCycle) {\n" + 
        		"			if (checkForCycle) {\n" + 
        		"				visited = true;\n" + 
        		"				\n" + 
        		"				if (next != null) {\n" + 
        		"					if (next.visited) {\n" + 
        		"						// throw new IllegalStateException(\"cycle detected in list\");\n" + 
        		"						next.cycle = true;\n" + 
        		"					}\n" + 
        		"					next.visited = true;\n" + 
        		"				}\n" + 
        		"			}\n" + 
        		"			return next;\n" + 
        		"		}\n" + 
        		"	}\n" + 
        		"	\n" + 
        		"	FUCK\n" + 
        		"	\n" + 
        		"}");

        // Assigning the static field replaces the compiler for every later user of
        // CompilerUtils.CACHED_COMPILER in this JVM, not only this call; the second source is
        // therefore compiled by a different instance from the one that loaded the first class.
        CompilerUtils.CACHED_COMPILER = new CachedCompiler(null, null);

        try {
            // The name has no package prefix, matching the second source, which declares none.
            CompilerUtils.CACHED_COMPILER.loadFromJava("LinkedIntListAttempt", s.toString());
        } catch (ClassNotFoundException e) {
            // As with the first load, a missing class is reported with a fixed message and the
            // method then ends.
            System.out.println("Class not found");
        } catch (InMemoryCompilerException e) {
            // Unlike the first handler, this one reads the exception's error list; each map in it
            // is printed with its own toString, in list order.
            for (Map<String, Object> map : e.getErrorList()) {
            	System.out.println(map);
            }
            // The fixed message is printed once, after all error entries, so it marks the end of
            // the error output for this load.
            System.out.println("Comp not found");
        }
    }
}
