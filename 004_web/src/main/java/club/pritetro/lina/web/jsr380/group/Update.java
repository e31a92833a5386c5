package club.pritetro.lina.web.jsr380.group;

/* 
 * update group.
 */
public interface Update { }
