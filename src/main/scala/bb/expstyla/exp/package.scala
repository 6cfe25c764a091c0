/*
 * Gives GenericTerm the shorter alias Term across the exp package.
 */
package bb.expstyla

package object exp {
  type Term = GenericTerm
}
