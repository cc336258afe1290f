// Stand-in for ActiveAndroid (com.activeandroid), an ORM no registry serves: called members only.
package com.activeandroid.query;

/** Builds SQL text and the arguments bound to it. */
interface Sqlable {
    String toSql();
}
