/*
 * Value object pairing a topic primary key with a node position, used as a NavigationHistory
 * entry.
 */
package ch.miretec.ilp.board;

import org.apache.log4j.Logger;

public class NavigationPosition {

	private static Logger logger = Logger.getLogger(NavigationPosition.class);

	private Integer topicPk;

	private Integer position;

	static NavigationPosition create(Integer topicPk, Integer position) {
		NavigationPosition result = new NavigationPosition();
		// The pk goes through its setter, while position, having none, is assigned directly.
		result.setTopicPk(topicPk);
		result.position = position;
		return result;
	}

	public Integer getPosition() {
		return position;
	}

	public Integer getTopicPk() {
		return topicPk;
	}

	public void setTopicPk(Integer topicPk) {
		this.topicPk = topicPk;
	}

	/**
	 * Hash uses only topicPk, matching equals, so positions within one topic share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((topicPk == null) ? 0 : topicPk.hashCode());
		return result;
	}

	/**
	 * Two positions with the same topicPk are equal whatever their position, for example (7, 3)
	 * equals (7, 12); a null topicPk equals only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NavigationPosition other = (NavigationPosition) obj;
		if (topicPk == null) {
			if (other.topicPk != null)
				return false;
		} else if (!topicPk.equals(other.topicPk))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ILPNavigationObject: " + topicPk;
	}
}
