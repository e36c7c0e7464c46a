/*
 * Groups text search hits so that topic and exercise lists can show each match right after the
 * item it belongs to. buildSearchWords first groups hits by searched word. buildSearchResultsByPk
 * then takes the hits of the word selected in the current filter and indexes them by topic or
 * exercise pk. getTopicList and getExerciseList walk the repository's filtered issues, topics,
 * classifications and exercises and build one flat list in display order, inserting the indexed
 * hits behind their owner. One settings filter field is shared by both lists, and a per-issue
 * classification cache is kept alongside it.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.search.SearchHit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ILPSearchItemAggregator {
    private static Logger logger = Logger.getLogger(ILPSearchItemAggregator.class);

    /**
     * Holds either a topic or an exercise filter. The typed getters below replace it with a new
     * default filter when it is null or of the other type, so switching between the topic and
     * exercise view discards the previous settings.
     */
    private ILPBaseSettingsFilter        baseSettingsFilter;
    private List<ILPClassification>      courseClassifications;
    /**
     * Null until buildSearchWords runs, and null again after resetWordList; buildSearchResultsByPk
     * and searchWords treat null as having no words.
     */
    private Map<String, List<SearchHit>> resultWords;
    /**
     * Keys are topic pks for topic hits and exercise pks for exercise and answer hits, all held in
     * this one map.
     */
    private Map<Integer, List<SearchHit>> searchResultsByPk;
    /**
     * Cache for getClassificationsOfIssue, keyed by issue pk and exercise group; nothing in this
     * class removes entries, and resetFilter does not clear it.
     */
    private Map<String, List<ILPClassification>> issueClassifications  = new HashMap<String, List<ILPClassification>>();

    /*
     * We keep both search result by word, and search results by item to allow
     * jump to search result 
     */
    
    /**
     * This is the maintained list with search hits for each searched word.
     * 
     * @param results the search hits to group by word
     */
    public void buildSearchWords(List<SearchHit> results) {
        // A new map replaces any earlier grouping. The linked map keeps words in the order they
        // are first met in the sorted hits.
        resultWords = new LinkedHashMap<String, List<SearchHit>>();

        // order search hits by score
        List<SearchHit> orderedResults = new ArrayList<SearchHit>(results);
        // Sorts a copy, so the caller's list is left untouched; Float.compare puts the lowest
        // score first. For hits (a, 0.9), (b, 0.2), (a, 0.1) the order becomes a 0.1, b 0.2, a
        // 0.9, which gives the words [a, b], with a holding [0.1, 0.9].
        Collections.sort(orderedResults, new Comparator<SearchHit>() {
            @Override
            public int compare(SearchHit res1, SearchHit res2) {
            return Float.compare(res1.getScore(), res2.getScore());
            }
        });

        // process all search words in the list
        for (SearchHit searchHit : orderedResults) {
            String word = searchHit.getLookupText();

            if (resultWords.containsKey(word)) {
                resultWords.get(word).add(searchHit);
            } else {
                List<SearchHit> matchItem = new ArrayList<SearchHit>();
                matchItem.add(searchHit);
                resultWords.put(word, matchItem);
            }
        }
    }

    /**
     * Returns a new list, so callers may change it freely; the list is empty before
     * buildSearchWords runs or after resetWordList.
     */
    public List<String> searchWords() {
        if(resultWords != null){
            return new ArrayList<String>(resultWords.keySet());
        }else{
            return new ArrayList<String>();
        }
    }
    
    /**
     * We keep all search hits by model pk
     * This allows a jump to the search hit elements
     */
    public void buildSearchResultsByPk() {
        // The map is replaced before any early return, so hits of a previously selected word never
        // survive when no word is selected or the word list is gone.
        searchResultsByPk = new HashMap<Integer, List<SearchHit>>();
        List<SearchHit> results;

        if (baseSettingsFilter == null || StringUtils.isEmpty(baseSettingsFilter.getSelectedWord())) {
            return;
        }

        if (resultWords == null) {
            return;
        }

        // The lookup uses the exact selected word as key, matching the getLookupText values used
        // as keys in buildSearchWords.
        results = resultWords.get(baseSettingsFilter.getSelectedWord());
        if (results == null) {
            logger.info("No search results found for selected word: " + baseSettingsFilter.getSelectedWord());
            return;
        }

        // Hits at any other location are skipped. Within each pk, hits keep the lowest-score-first
        // order of the word's list.
        for (SearchHit searchResult : results) {
            if (searchResult.getLocation() == SearchHit.SearchResultLocation.SearchResultLocationTopicText) {
                addSearchItemToList(searchResult, searchResult.getPk());
            }
            if (searchResult.getLocation() == SearchHit.SearchResultLocation.SearchResultLocationExerciseText) {
                addSearchItemToList(searchResult, searchResult.getPk());
            }
            if (searchResult.getLocation() == SearchHit.SearchResultLocation.SearchResultLocationAnswerSharedText ||
                    searchResult.getLocation() == SearchHit.SearchResultLocation.SearchResultLocationAnswerUserText) {
                // The hit's model is cast to ILPAnswer, so these locations require an answer
                // model. The hit is filed under its exercise's pk so that it appears below that
                // exercise in getExerciseList.
                ILPAnswer answer = (ILPAnswer)searchResult.getModel();
                // answers are listed under the pk of their exercise
                addSearchItemToList(searchResult, answer.getQuestion().getExercise().pk);
            }
        }
    }
    
    /**
     * We use generic objects in the list, as it holds issues, classifications,
     * exercises and search hits.
     *
     * @param issueDef
     * @return the list of issues, classifications, exercises and search hits
     */
    public List<Object> getExerciseList(ILPIssueDef issueDef) {
        // The result mixes issue headers (only when all course issues are shown), classifications,
        // exercises with their hits directly after them, and child exercises in depth-first order.
        List<Object> exerciseList = new ArrayList<Object>();
        boolean allCourseIssues = getExerciseSettingsFilter().isShowAllIssues();
        boolean hasFilterWords = getExerciseSettingsFilter().hasFilterText();
        // The sort field depends on the issue and the exercise group. The classification path
        // converts it with sqlFieldForName, while findExercisesSorted receives it as is.
        String orderBy = ILPExercise.sortFieldForIssue_exerciseGroup(issueDef, getExerciseSettingsFilter().getExerciseGroup());
        ILPExercise.ExerciseGroup exerciseGroup = getExerciseSettingsFilter().getExerciseGroup();

        try {
            List<ILPIssueDef> issueDefs = new ArrayList<ILPIssueDef>();
            if (allCourseIssues) {
                issueDefs.addAll(BookRepository.getInstance().getIssuesOfCourse(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference()));
            } else {
                issueDefs.add(issueDef);
            }

            List<ILPIssueDef> filteredIssues;
            if (hasFilterWords) {
                // With filter text, issues are kept according to search matches found through this
                // aggregator, so buildSearchResultsByPk must have run first; without filter text,
                // the exercise filter settings decide.
                filteredIssues = BookRepository.getInstance().filterIssuesWithMatches(issueDefs, this);
            } else {
                filteredIssues = BookRepository.getInstance().filterIssuesByExercises(issueDefs, getExerciseSettingsFilter());
            }
            for (ILPIssueDef filteredIssue: filteredIssues) {
                if (allCourseIssues) {
                    exerciseList.add(filteredIssue);
                }

                List<ILPClassification> classifications;
                ILPClassification.ClassificationType type = ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY;
                if (allCourseIssues) {
                    // The classification lookup uses the session's course or issue rather than the
                    // loop variable, so every iteration gets the same list; filtering per issue
                    // happens below.
                    classifications = BookRepository.getInstance().findCourseExerciseClassifications(type, BookSession.getInstance().getCourse(), exerciseGroup);
                } else {
                    classifications = BookRepository.getInstance().findIssueExerciseClassifications(type, BookSession.getInstance().getIssue(), exerciseGroup);
                }

                if (classifications.size() > 0) {
                    List<ILPClassification> filteredClassifications;
                    if (hasFilterWords) {
                        filteredClassifications = BookRepository.getInstance().filterClassificationsWithMatches(classifications, this, filteredIssue);
                    } else {
                        filteredClassifications = BookRepository.getInstance().filterClassificationsByExercises(classifications, getExerciseSettingsFilter(), exerciseGroup, filteredIssue);
                    }
                    for (ILPClassification filteredClassification: filteredClassifications) {
                        exerciseList.add(filteredClassification);
                        List<ILPExercise> filteredExercises = filteredClassification.getRelatedExercises(ILPExercise.sqlFieldForName(orderBy), exerciseGroup, filteredIssue);
                        for (ILPExercise filteredExercise : filteredExercises) {
                            exerciseList.add(filteredExercise);
                            if (hasSearchItems(filteredExercise)) {
                                exerciseList.addAll(getSearchItemsForExercises(filteredExercise));
                            }
                            addExerciseChildrenToList(filteredExercise, exerciseList, hasFilterWords);
                        }
                    }
                } else {
                    // Without classifications, the issue's exercises are listed directly, in the
                    // order given by orderBy.
                    List<ILPExercise> filteredExercises = BookRepository.getInstance().findExercisesSorted(filteredIssue, exerciseGroup, orderBy);
                    for (ILPExercise filteredExercise : filteredExercises) {
                        exerciseList.add(filteredExercise);
                        if (hasSearchItems(filteredExercise)) {
                            exerciseList.addAll(getSearchItemsForExercises(filteredExercise));
                        }
                        addExerciseChildrenToList(filteredExercise, exerciseList, hasFilterWords);
                    }
                }
            }
            // Remove all exercises that do not match the filter criteria (child exercises are added unfiltered above)
            Iterator<Object> exerciseIt = exerciseList.iterator();
            while (exerciseIt.hasNext()) {
                Object currentObject = exerciseIt.next();
                if (currentObject instanceof ILPExercise) {
                    ILPExercise e = (ILPExercise) currentObject;
                    // With filter text, an exercise stays only if it has hits for the selected
                    // word; otherwise matchesFilter decides. Only ILPExercise entries are removed,
                    // so issue headers, classifications and hits keep their places.
                    if (hasFilterWords ? (!hasSearchItems(e)) : (!BookRepository.getInstance().matchesFilter(e, getExerciseSettingsFilter()))) {
                        exerciseIt.remove();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and an empty list is returned.
            logger.error("Could not build exercise list with search items: ", e);
            exerciseList.clear();
        }
        return exerciseList;
    }

    /**
     * Recursion is depth first: each child is followed by its own hits and then by its descendants
     * before the next sibling. Children are added unfiltered; getExerciseList removes the
     * non-matching ones afterwards.
     */
    private void addExerciseChildrenToList (ILPExercise exercise, List<Object> exerciseList, boolean hasFilterWords) {
        for (ILPExercise child : exercise.getChildren()) {
            exerciseList.add(child);
            if (hasSearchItems(child)) {
                exerciseList.addAll(getSearchItemsForExercises(child));
            }
            addExerciseChildrenToList(child, exerciseList, hasFilterWords);
        }
    }

    /**
     * Unlike getExerciseList, a failure here is only logged, and the entries built so far are
     * returned.
     */
    public List<Object> getTopicList(ILPIssueDef issueDef) {
        List<ILPTopic> topicList;

        List<Object> topics = new ArrayList<Object>();
        try {

            Boolean isWordSelectedAndFiltered;
            boolean allCourseIssues = getTopicSettingsFilter().isShowAllIssues();
            List<ILPIssueDef> issueDefs = new ArrayList<ILPIssueDef>();
            if (allCourseIssues) {
                issueDefs.addAll(BookRepository.getInstance().getIssuesOfCourse(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference()));
            } else {
                issueDefs.add(issueDef);
            }

            // Issues are not pre-filtered here; getFilteredTopics decides for each issue which
            // topics count.
            for (ILPIssueDef filteredIssue: issueDefs) {
                topicList = BookRepository.getInstance().getFilteredTopics(filteredIssue, getTopicSettingsFilter());

                // Stays true as long as no topic of this issue has been added to the list.
                isWordSelectedAndFiltered = true;
                if (allCourseIssues && topicList.isEmpty() == false) {
                    // if there is a list to show and we show all course issues, show also the issue label
                    topics.add(filteredIssue);
                }
                for (ILPTopic topic : topicList) {
                    // if a word is selected, show only topics with search items
                    if (!getTopicSettingsFilter().hasFilterText() || !getTopicSettingsFilter().isWordSelected()) {
                        topics.add(topic);
                        isWordSelectedAndFiltered = false;
                    } else if (hasSearchItems(topic)) {
                        topics.add(topic);
                        topics.addAll(getSearchItemsForTopic(topic));
                        isWordSelectedAndFiltered = false;
                    }
                }
                // Remove the issue in case none of its topics is shown
                if (isWordSelectedAndFiltered) {
                    // Drops the issue header added above when none of its topics made it into the
                    // list. If no header was added, remove finds nothing and the list is
                    // unchanged.
                    topics.remove(filteredIssue);
                }
            }
        } catch (Exception e) {
            logger.error("Could not build topic list with search items: ", e);
        }
        return topics;
    }
    
    /**
     * Appends to the pk's list and creates that list on first use; requires buildSearchResultsByPk
     * to have created the map.
     */
    private void addSearchItemToList(SearchHit searchResult, Integer exercisePk) {
        if (searchResultsByPk.containsKey(exercisePk)) {
            searchResultsByPk.get(exercisePk).add(searchResult);
        }else{
            List<SearchHit> matchItem = new ArrayList<SearchHit>();
            matchItem.add(searchResult);
            searchResultsByPk.put(exercisePk, matchItem);
        }        
    }

    /**
     * Returns null when the topic has no hits, and throws NullPointerException before
     * buildSearchResultsByPk has run; callers here check hasSearchItems first.
     */
    public List<SearchHit> getSearchItemsForTopic(ILPTopic topic) {
        return searchResultsByPk.get(topic.getPk());
    }

    public List<SearchHit> getSearchItemsForExercises(ILPExercise exercise) {
        return searchResultsByPk.get(exercise.pk);
    }

    /**
     * Also returns false before buildSearchResultsByPk has run, so callers can test before
     * fetching.
     */
    public boolean hasSearchItems(ILPTopic topic) {
        if(searchResultsByPk != null){
            return searchResultsByPk.containsKey(topic.getPk());
        }
        return false;
    }
    
    /**
     * Performs the same lookup as getSearchItemsForExercises; only the method name differs.
     */
    public List<SearchHit> getSearchItemsForTopic(ILPExercise exercise) {
        return searchResultsByPk.get(exercise.pk);
    }

    public boolean hasSearchItems(ILPExercise exercise) {
        if (searchResultsByPk != null) {
            return searchResultsByPk.containsKey(exercise.pk);
        }
        return false;
    }

    /**
     * Returns the internal map itself, so changes made by the caller affect later lookups; the
     * result is null before the first buildSearchResultsByPk.
     */
    public Map<Integer, List<SearchHit>> getSearchResultsByPk() {
        return searchResultsByPk;
    }

    public List<ILPClassification> getClassificationsOfIssue(ILPIssueDef issueDef) {
        // For issue pk 42 the key is "42_" followed by the exercise group's string form, so each
        // exercise group is cached separately.
        String classificationHashKey = issueDef.getPk() + "_" + getExerciseSettingsFilter().getExerciseGroup();
        if(!issueClassifications.containsKey(classificationHashKey)){
            try {
                List<ILPClassification> fetchedIssueClassifications;
                fetchedIssueClassifications = BookRepository.getInstance().findIssueExerciseClassifications(
                        ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT, 
                        issueDef,
                        getExerciseSettingsFilter().getExerciseGroup());
                issueClassifications.put(classificationHashKey, fetchedIssueClassifications);
            } catch (SchemaException e) {
                logger.error("Could not build classification list for issue: " + issueDef, e);
                // Failures are not cached, so the next call queries the repository again.
                return new ArrayList<ILPClassification>();
            }
        }
        return issueClassifications.get(classificationHashKey);
    }

    public List<ILPClassification> getClassificationsOfCourse(ILPCourseDef courseDef) {
        try {
            // Not cached; every call queries the repository. On failure an empty list is
            // returned.
            courseClassifications = BookRepository.getInstance().findCourseExerciseClassifications(
                    ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT, courseDef, 
                    getExerciseSettingsFilter().getExerciseGroup());
        } catch (Exception e) {
            logger.error("Could not build classification list for course: " + courseDef, e);
            courseClassifications = new ArrayList<ILPClassification>();
        }
        // The result is also kept in courseClassifications, which every call overwrites.
        return courseClassifications;
    }

    public boolean hasCourseClassifications(ILPCourseDef courseDef) {
        // False if the lookup failed, since the result is then empty.
        return ! getClassificationsOfCourse(courseDef).isEmpty();
    }

    public int getAmountOfClassifications (ILPIssueDef currentIssue) {
        // When all issues are shown, this counts the course's classifications for the current
        // exercise group, the list shown in that case.
        if (getExerciseSettingsFilter().isShowAllIssues()) {
            return getClassificationsOfCourse(currentIssue.getCourse()).size();
        } else {
            // The per-issue count comes from the cache, keyed by issue and the current exercise
            // group.
            return getClassificationsOfIssue(currentIssue).size();
        }
    }

    /**
     * Returns the shared filter when it is a topic filter; otherwise it replaces the filter, so an
     * exercise filter's settings are lost.
     */
    public ILPTopicSettingsFilter getTopicSettingsFilter(){
        if(baseSettingsFilter != null && baseSettingsFilter instanceof ILPTopicSettingsFilter){
            return (ILPTopicSettingsFilter) baseSettingsFilter;
        }
        baseSettingsFilter = new ILPTopicSettingsFilter();
        return (ILPTopicSettingsFilter) baseSettingsFilter;
    }

    /**
     * Returns the shared filter when it is an exercise filter; otherwise it replaces the filter,
     * so a topic filter's settings are lost.
     */
    public ILPExerciseSettingsFilter getExerciseSettingsFilter(){
        if(baseSettingsFilter != null && baseSettingsFilter instanceof ILPExerciseSettingsFilter){
            return (ILPExerciseSettingsFilter) baseSettingsFilter;
        }
        baseSettingsFilter = new ILPExerciseSettingsFilter();
        return (ILPExerciseSettingsFilter) baseSettingsFilter;
    }

    public void resetFilter(){
        // The next typed getter creates a fresh default filter. Until then, buildSearchResultsByPk
        // sees no selected word and leaves its map empty.
        baseSettingsFilter = null;
    }
    
    public void resetWordList(){
        // Afterwards searchWords returns an empty list, and buildSearchResultsByPk clears its map
        // and stops; this call does not clear the pk index itself.
        resultWords = null;
    }
}
